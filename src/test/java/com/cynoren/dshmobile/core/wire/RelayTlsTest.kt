/*
 * Checks relay TLS pinning against a MockWebServer serving HTTPS with a HeldCertificate issued for
 * localhost. Each test queues a pairing reply and calls RelayPairing.claim through an OkHttpClient
 * wrapped by RelayTls. A pin taken from an unrelated certificate must give an Unreachable outcome
 * of kind CERTIFICATE_PIN. A trust-on-first-use client records the server's key into ObservedKey,
 * and a client pinned to that recorded value then pairs as well.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayTlsTest {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start()
    }
    private val origin = server.url("/").toString()
    /**
     * The fingerprint of the certificate the server presents; the second test expects ObservedKey
     * to end up holding exactly this value.
     */
    private val pin = RelayTls.fingerprintOf(certificate.certificate)

    @After
    fun stop() = server.shutdown()

    private fun paired() = MockResponse().setBody("""{"deviceId":"d1","token":"t1","expiresAt":99}""")

    @Test
    fun pinnedFingerprintMismatchIsRefused() = runBlocking {
        server.enqueue(paired())
        val other = RelayTls.fingerprintOf(HeldCertificate.Builder().build().certificate)

        val outcome = RelayPairing.claim(origin, "1", "Phone", RelayTls.pinnedClient(OkHttpClient(), other))

        assertTrue(outcome is RelayPairOutcome.Unreachable)
        assertEquals(TransportFailure.CERTIFICATE_PIN, (outcome as RelayPairOutcome.Unreachable).kind)
    }

    @Test
    fun firstUseRecordsTheKeyThatThenPins() = runBlocking {
        server.enqueue(paired())
        // Two replies are queued because each of the two claims consumes one response.
        server.enqueue(paired())
        val observed = ObservedKey()

        val first = RelayPairing.claim(origin, "1", "Phone", RelayTls.trustOnFirstUseClient(OkHttpClient(), observed))
        val pinned = RelayPairing.claim(origin, "1", "Phone", RelayTls.pinnedClient(OkHttpClient(), observed.pin!!))

        assertEquals(pin, observed.pin)
        assertTrue(first is RelayPairOutcome.Paired)
        assertTrue(pinned is RelayPairOutcome.Paired)
    }
}
