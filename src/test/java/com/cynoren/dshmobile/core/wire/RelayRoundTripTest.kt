/*
 * Pairs through StubRelay over HTTPS in front of StubHarness, then makes an authorized RPC call
 * through the relay. The relay needs the harness URL, so the harness starts first and shuts down
 * last in stop.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.HostDescription
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.StubRelay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The app's relay pairing and RPC client against the stand-in relay (HTTPS, self-signed) in front of the stand-in harness. */
class RelayRoundTripTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var harness: StubHarness
    private lateinit var relay: StubRelay

    @Before
    fun start() {
        // A distinct home lets the final check prove that the answer came from this harness.
        harness = StubHarness(folder.root, home = "/home/relayed").start()
        relay = StubRelay(harness.url).start()
    }

    @After
    fun stop() {
        relay.shutdown()
        harness.shutdown()
    }

    @Test
    fun scannedPayloadPairsWithThePinnedKeyAndReachesTheHarness() = runBlocking {
        val payload = (RelayPairing.parsePayload(relay.link()) as PairingPayloadResult.Valid).payload
        // The client trusts the relay by the scanned fingerprint, and the !! fails the test if the
        // payload has none.
        val pinned = RelayTls.pinnedClient(OkHttpClient(), payload.fingerprint!!)

        assertEquals(RelayOrigin.Here(payload.url, true), RelayPairing.locate(payload.url, pinned))
        val paired = RelayPairing.claim(payload.url, payload.code, "Phone", pinned) as RelayPairOutcome.Paired
        // Reusing the code with another name is Rejected, so a code pairs only once.
        assertEquals(RelayPairOutcome.Rejected, RelayPairing.claim(payload.url, payload.code, "Other phone", pinned))

        // Adds the token from the claim as a bearer header to every request.
        val authorized = pinned.newBuilder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${paired.response.token}").build()) }
            .build()
        val api = DshApiClient(OkHttpRpcTransport(authorized, payload.url))
        val description = featureValue(api.call("host/describe", JsonObject(emptyMap()), HostDescription.serializer()))
        assertEquals("/home/relayed", description.home)
    }
}
