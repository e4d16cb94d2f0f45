/*
 * Handles the steps of pairing with a relay. parsePayload reads a scanned or pasted code, locate
 * checks the relay's health endpoint and settles its origin, and claim posts the code to that
 * origin. Each step maps failures to a result value instead of throwing. locate and claim make
 * blocking OkHttp calls on the IO dispatcher, and the caller's client decides TLS trust.
 */
package com.cynoren.dshmobile.core.wire

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Both fields default to empty, so a refusal missing either key still decodes.
 */
@Serializable
private data class RelayRefusal(val error: String = "", val message: String = "")

/** The one payload kind this app pairs with. */
private const val PAIRING_KIND = "relay-pair"

/** The newest payload version this app reads. */
private const val PAIRING_VERSION = 1

/**
 * Pairing with a relay.
 *
 * A pairing payload is the JSON of [RelayPairingPayload] (`{"v":1,"kind":"relay-pair","url",
 * "plainUrl"?,"fingerprint"?,"code","expiresAt"}`), either as it is or as a link whose fragment is
 * that JSON base64url-encoded (`https://relay.example/pair#eyJ2Ijox...`).
 *
 * The relay, at its origin (which may carry a base path):
 * - `GET {origin}/health` -> 200 `{"service":"relay","ok":true}` ([RelayHealth]); redirects are followed.
 * - `POST {origin}/pair` with `{"code","name"}` ([RelayPairRequest]) -> 200 [RelayPairResponse];
 *   refusals carry `{"error","message"}`: 429 (with Retry-After seconds) = rate limited,
 *   error "host-refused" = the harness refused this device, another 4xx = wrong or spent code.
 */
object RelayPairing {
    fun parsePayload(text: String): PairingPayloadResult {
        val trimmed = text.trim()
        // Raw JSON is recognised by its opening brace; anything else is read as a link.
        val json = if (trimmed.startsWith("{")) {
            trimmed
        } else {
            // Trailing = padding is stripped before decoding, and text that is not base64url fails
            // here.
            val fragment = trimmed.substringAfter('#', "")
            runCatching { String(Base64.getUrlDecoder().decode(fragment.trimEnd('=')), Charsets.UTF_8) }.getOrNull()
                ?: return PairingPayloadResult.NotAPairingCode
        }
        val fields = runCatching { wireJson.parseToJsonElement(json).jsonObject }.getOrNull()
            ?: return PairingPayloadResult.NotAPairingCode
        // The kind is checked before the version, so JSON of another kind is never reported as too
        // new.
        if (fields["kind"]?.jsonPrimitive?.contentOrNull != PAIRING_KIND) return PairingPayloadResult.NotAPairingCode
        // A missing or non-integer v counts as no pairing code.
        val version = fields["v"]?.jsonPrimitive?.intOrNull ?: return PairingPayloadResult.NotAPairingCode
        // A newer payload may not decode as this version's fields, so the version is judged first.
        if (version > PAIRING_VERSION) return PairingPayloadResult.TooNew(version)
        // Versions up to PAIRING_VERSION, including 0 or negative ones, reach full decoding;
        // missing fields then give NotAPairingCode.
        return runCatching { decodeFromJsonElement(RelayPairingPayload.serializer(), fields) }
            .fold({ PairingPayloadResult.Valid(it) }, { PairingPayloadResult.NotAPairingCode })
    }

    /**
     * Whether a relay answers at [url], and at which origin once redirects are followed. A TLS
     * failure short of a pin mismatch means a relay whose certificate no authority signed.
     */
    suspend fun locate(url: String, client: OkHttpClient): RelayOrigin = withContext(Dispatchers.IO) {
        val origin = url.trim().trimEnd('/')
        val health = "$origin/health".toHttpUrlOrNull() ?: return@withContext RelayOrigin.None
        try {
            client.newCall(Request.Builder().url(health).build()).execute().use { response ->
                val answer = runCatching { wireJson.decodeFromString(RelayHealth.serializer(), response.body!!.string()) }.getOrNull()
                // A body that is not the health JSON, a non-2xx status or a service other than
                // relay all count as no relay.
                if (!response.isSuccessful || answer?.ok != true || answer.service != "relay") return@use RelayOrigin.None
                val reached = response.request.url
                if (reached == health) RelayOrigin.Here(origin, reached.isHttps)
                else RelayOrigin.Redirected(reached.toString().removeSuffix("/health"), reached.isHttps)
            }
        } catch (error: IOException) {
            // Only https probes can come back Untrusted; every other IO failure reads as no relay.
            if (health.isHttps && TransportFailure.of(error) == TransportFailure.TLS) RelayOrigin.Untrusted(origin, true)
            else RelayOrigin.None
        }
    }

    /** Claims the pairing [code] for a device called [name] at [origin]. */
    suspend fun claim(origin: String, code: String, name: String, client: OkHttpClient): RelayPairOutcome =
        withContext(Dispatchers.IO) {
            val url = "${origin.trimEnd('/')}/pair".toHttpUrlOrNull() ?: return@withContext RelayPairOutcome.NotARelay
            // The body is the RelayPairRequest JSON carrying the code and the device name.
            val body = wireJson.encodeToString(RelayPairRequest.serializer(), RelayPairRequest(code, name))
                .toRequestBody("application/json".toMediaType())
            try {
                client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                    val text = response.body!!.string()
                    if (response.isSuccessful) {
                        // A 2xx body that is not a RelayPairResponse means something else
                        // answered.
                        return@use runCatching { wireJson.decodeFromString(RelayPairResponse.serializer(), text) }
                            .fold({ RelayPairOutcome.Paired(it) }, { RelayPairOutcome.NotARelay })
                    }
                    if (response.code == 429) {
                        // A missing or non-numeric Retry-After gives 0 seconds.
                        return@use RelayPairOutcome.RateLimited(response.header("Retry-After")?.toLongOrNull() ?: 0L)
                    }
                    // A refusal that isn't the relay's JSON comes from something else at that address.
                    val refusal = runCatching { wireJson.decodeFromString(RelayRefusal.serializer(), text) }.getOrNull()
                    // host-refused is checked before the status, so it wins whatever code carries
                    // it. Any other refusal maps a 4xx to Rejected and anything else, such as 503,
                    // to Unreachable with the relay's message, or HTTP 503 when that message is
                    // empty.
                    when {
                        refusal == null -> RelayPairOutcome.NotARelay
                        refusal.error == "host-refused" -> RelayPairOutcome.HostRefused
                        response.code in 400..499 -> RelayPairOutcome.Rejected
                        else -> RelayPairOutcome.Unreachable(TransportFailure.OTHER, refusal.message.ifEmpty { "HTTP ${response.code}" })
                    }
                }
            } catch (error: IOException) {
                // Connection-level failures keep their kind from TransportFailure.of and the
                // exception's message, which may be null.
                RelayPairOutcome.Unreachable(TransportFailure.of(error), error.message)
            }
        }
}
