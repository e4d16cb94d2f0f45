/*
 * Checks RelayPairing's payload parsing, relay location and pairing claims against canned
 * MockWebServer responses.
 */
package com.cynoren.dshmobile.core.wire

import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RelayPairingTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The origin sits under /relay, so the recorded requests show how paths are joined onto it.
     */
    private val origin = server.url("/relay").toString()

    @After
    fun stop() = server.shutdown()

    private val payload =
        """{"v":1,"kind":"relay-pair","url":"https://relay.test/r","fingerprint":"sha256/AAAA","code":"123456","expiresAt":1700000000000}"""

    @Test
    fun payloadParsesAsTextOrLink() {
        // The same JSON, base64url-encoded without padding, placed in a link fragment.
        val link = "https://relay.test/pair#" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())

        val plain = RelayPairing.parsePayload(payload) as PairingPayloadResult.Valid
        val linked = RelayPairing.parsePayload(link) as PairingPayloadResult.Valid

        assertEquals("123456", plain.payload.code)
        assertEquals("sha256/AAAA", plain.payload.fingerprint)
        assertEquals(plain, linked)
    }

    @Test
    fun badPayloadIsRefused() {
        // Plain text, a wrong kind and a missing code all read as not a pairing code.
        assertEquals(PairingPayloadResult.NotAPairingCode, RelayPairing.parsePayload("hello"))
        assertEquals(PairingPayloadResult.NotAPairingCode, RelayPairing.parsePayload(payload.replace("relay-pair", "other")))
        assertEquals(PairingPayloadResult.NotAPairingCode, RelayPairing.parsePayload(payload.replace(""","code":"123456"""", "")))
        // Version 2 gives TooNew(2) even though kind is the only other field, so the version is
        // checked before the required fields.
        assertEquals(PairingPayloadResult.TooNew(2), RelayPairing.parsePayload("""{"v":2,"kind":"relay-pair"}"""))
    }

    @Test
    fun locateFollowsARedirectToTheRelay() = runBlocking {
        // The 307 points at /moved/health. locate reports /moved as the relay origin, marked not
        // secure because the server is plain HTTP.
        server.enqueue(MockResponse().setResponseCode(307).setHeader("Location", server.url("/moved/health")))
        server.enqueue(MockResponse().setBody("""{"service":"relay","ok":true}"""))

        val located = RelayPairing.locate(origin, OkHttpClient())

        assertEquals(RelayOrigin.Redirected(server.url("/moved").toString(), secure = false), located)
    }

    @Test
    fun claimPairs() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"deviceId":"d1","token":"t1","expiresAt":99}"""))

        val outcome = RelayPairing.claim(origin, "123456", "Phone", OkHttpClient())

        assertEquals(RelayPairOutcome.Paired(RelayPairResponse("d1", "t1", 99)), outcome)
        val sent = server.takeRequest()
        // The claim posts to the origin's /pair path, with the code and device name as JSON.
        assertEquals("/relay/pair", sent.path)
        assertEquals("""{"code":"123456","name":"Phone"}""", sent.body.readUtf8())
    }

    @Test
    fun claimRefusalsMapToTheirOutcomes() = runBlocking {
        // Four answers are queued in order, one per claim: a 429 with Retry-After 30, a 403
        // host-refused error, a 401 bad-code error and a 404 HTML page.
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "30").setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"host-refused","message":"no"}"""))
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"bad-code"}"""))
        server.enqueue(MockResponse().setResponseCode(404).setBody("<html>not found</html>"))

        val outcomes = List(4) { RelayPairing.claim(origin, "1", "Phone", OkHttpClient()) }

        // The Retry-After seconds become RateLimited(30), and the non-JSON 404 reads as NotARelay.
        assertEquals(
            listOf(RelayPairOutcome.RateLimited(30), RelayPairOutcome.HostRefused, RelayPairOutcome.Rejected, RelayPairOutcome.NotARelay),
            outcomes,
        )
    }
}
