/*
 * Stand-in for the relay, NOT part of the app: what the app's RelayPairing and a relay host connection
 * call, on 127.0.0.1, in front of a harness (e.g. the stand-in harness).
 *
 *   java -cp ... com.cynoren.dshmobile.stubs.StubRelayKt <port> <harness url> [refuse=<device name>,...]
 *
 * It listens twice: plain HTTP on <port> and HTTPS on <port>+1 with a self-signed key (okhttp-tls
 * HeldCertificate), and prints its pairing code, the pairing payload and a pairing link at start.
 * - GET  /health                   {"service":"relay","ok":true}; /moved/... redirects (308) to /... (an old address)
 * - POST /pair {"code","name"}     {deviceId, token, expiresAt, fingerprint (HTTPS key pin)}; refusals carry
 *                                  {"error","message"}: 429 + Retry-After after too many wrong codes, 403
 *                                  "host-refused" for a device name the harness refuses (refuse=...), 403
 *                                  "invalid-code", 410 "code-expired", 409 "code-spent" (a code pairs one device)
 * - /api/...                       with "Authorization: Bearer <token>": forwarded to the harness (the
 *                                  /api/remote.mux WebSocket is bridged); an unknown token 401, none 404
 */
package com.cynoren.dshmobile.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull()
    val harness = args.getOrNull(1)
    if (port == null || harness == null) {
        System.err.println("usage: StubRelayKt <port> <harness url> [refuse=<device name>,...]")
        kotlin.system.exitProcess(2)
    }
    val refused = args.drop(2).filter { it.startsWith("refuse=") }.flatMap { it.removePrefix("refuse=").split(',') }.toSet()
    val relay = StubRelay(harness, refused).start(port, port + 1)
    println("stand-in relay on ${relay.plainUrl} and ${relay.secureUrl} (key ${relay.fingerprint}), harness $harness")
    println("pairing code: ${relay.code}")
    println("pairing payload: ${relay.payload()}")
    println("pairing link: ${relay.link()}")
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { relay.shutdown(); stop.countDown() })
    stop.await()
}

class StubRelay(
    private val harnessUrl: String,
    private val refusedDevices: Set<String> = emptySet(),
    /** How long a pairing code stays live. */
    codeLifetimeMs: Long = 10 * 60_000L,
) {
    private val random = SecureRandom()
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost")
        .commonName("stand-in relay")
        .build()
    private val plain = MockWebServer()
    private val secure = MockWebServer()
    private val upstream = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    /** The pin of the HTTPS key, in OkHttp's form (as the app's RelayTls reads it). */
    val fingerprint: String = CertificatePinner.pin(certificate.certificate)
    val code: String = (0 until 6).map { random.nextInt(10) }.joinToString("")
    val codeExpiresAt: Long = System.currentTimeMillis() + codeLifetimeMs

    @Volatile private var codeSpent = false
    private var wrongCodes = 0
    private var blockedUntil = 0L
    /** token -> deviceId. */
    private val tokens = ConcurrentHashMap<String, String>()

    val plainUrl: String get() = "http://127.0.0.1:${plain.port}"
    val secureUrl: String get() = "https://127.0.0.1:${secure.port}"

    /** Listens on [plainPort] (HTTP) and [securePort] (HTTPS) of 127.0.0.1; 0 takes any free port. */
    fun start(plainPort: Int = 0, securePort: Int = 0): StubRelay {
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        plain.dispatcher = dispatcher
        secure.dispatcher = dispatcher
        secure.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        plain.start(InetAddress.getByName("127.0.0.1"), plainPort)
        secure.start(InetAddress.getByName("127.0.0.1"), securePort)
        listOf(plain, secure).forEach { server ->
            Thread({ runCatching { while (true) server.takeRequest() } }, "stub-relay-drain").apply { isDaemon = true }.start()
        }
        return this
    }

    fun shutdown() {
        plain.shutdown()
        secure.shutdown()
    }

    /** The pairing payload the desktop shows, as JSON. */
    fun payload(): String = obj(
        "v" to 1, "kind" to "relay-pair", "url" to secureUrl, "plainUrl" to plainUrl,
        "fingerprint" to fingerprint, "code" to code, "expiresAt" to codeExpiresAt,
    ).toString()

    /** The payload as a link whose fragment is the JSON in base64url. */
    fun link(): String = "$secureUrl/pair#" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload().toByteArray())

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return refusal(404, "not-found", "no such path")
        val path = url.encodedPath
        return when {
            path.startsWith("/moved/") -> MockResponse().setResponseCode(308)
                .setHeader("Location", path.removePrefix("/moved") + (url.encodedQuery?.let { "?$it" } ?: ""))
            path == "/health" && request.method == "GET" -> json(200, obj("service" to "relay", "ok" to true))
            path == "/pair" && request.method == "POST" -> pair(request.body.readUtf8(), secured = url.isHttps)
            path.startsWith("/api/") -> forward(request)
            else -> refusal(404, "not-found", "no such path")
        }
    }

    private fun pair(body: String, secured: Boolean): MockResponse = synchronized(this) {
        val now = System.currentTimeMillis()
        if (now < blockedUntil) {
            return refusal(429, "rate-limited", "too many wrong codes").setHeader("Retry-After", ((blockedUntil - now + 999) / 1000).toString())
        }
        val claim = runCatching { parseObject(body) }.getOrNull()
        val given = claim?.str("code")
        val name = claim?.str("name")?.trim().orEmpty()
        when {
            given == null || name.isEmpty() -> refusal(400, "bad-request", "code and name are required")
            given != code -> {
                if (++wrongCodes >= MAX_WRONG_CODES) {
                    wrongCodes = 0
                    blockedUntil = now + BLOCK_MS
                }
                refusal(403, "invalid-code", "wrong pairing code")
            }
            now >= codeExpiresAt -> refusal(410, "code-expired", "the pairing code has expired")
            codeSpent -> refusal(409, "code-spent", "the pairing code was used")
            name in refusedDevices -> refusal(403, "host-refused", "the host refused $name")
            else -> {
                codeSpent = true
                val deviceId = "device-" + ByteString.of(*ByteArray(6).also(random::nextBytes)).hex()
                val token = ByteString.of(*ByteArray(24).also(random::nextBytes)).base64Url()
                tokens[token] = deviceId
                json(
                    200,
                    obj("deviceId" to deviceId, "token" to token, "expiresAt" to now + TOKEN_LIFETIME_MS, "fingerprint" to if (secured) fingerprint else null),
                )
            }
        }
    }

    /** Forwards a paired device's request to the harness. */
    private fun forward(request: RecordedRequest): MockResponse {
        // Without a token this is no harness (a sweep then asks for /health); a token it did not give out is refused.
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: return refusal(404, "not-found", "a relay: pair a device first")
        if (!tokens.containsKey(token)) return refusal(401, "unauthenticated", "unknown or expired device token")
        val url = request.requestUrl!!
        val target = harnessUrl.trimEnd('/') + url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
        if (url.encodedPath == "/api/remote.mux") return MockResponse().withWebSocketUpgrade(Bridge(target))
        val body = if (request.method == "GET") null else request.body.readByteArray().toRequestBody(request.getHeader("Content-Type")?.toMediaTypeOrNull())
        return try {
            upstream.newCall(Request.Builder().url(target).method(request.method!!, body).build()).execute().use { answer ->
                MockResponse().setResponseCode(answer.code)
                    .apply { answer.header("Content-Type")?.let { setHeader("Content-Type", it) } }
                    .apply { answer.header("Retry-After")?.let { setHeader("Retry-After", it) } }
                    .setBody(okio.Buffer().write(answer.body!!.bytes()))
            }
        } catch (e: java.io.IOException) {
            refusal(502, "harness-unreachable", e.message ?: "the harness did not answer")
        }
    }

    /** Joins the device's stream WebSocket to the harness's. */
    private inner class Bridge(private val target: String) : WebSocketListener() {
        @Volatile private var harness: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val device = webSocket
            harness = upstream.newWebSocket(Request.Builder().url(target.replaceFirst("http", "ws")).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    device.send(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    device.close(1001, "harness closed")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    device.close(1011, "harness unreachable")
                }
            })
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            harness?.send(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            harness?.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            harness?.cancel()
        }
    }

    private fun json(status: Int, body: kotlinx.serialization.json.JsonObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun refusal(status: Int, error: String, message: String) = json(status, obj("error" to error, "message" to message))

    private companion object {
        const val MAX_WRONG_CODES = 5
        const val BLOCK_MS = 30_000L
        const val TOKEN_LIFETIME_MS = 30L * 24 * 3600_000L
    }
}
