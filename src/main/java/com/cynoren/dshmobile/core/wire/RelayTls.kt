/*
 * Builds OkHttp clients whose TLS trust rests only on the leaf certificate's key pin. pinnedClient
 * compares the pin with a known one and throws on any other. trustOnFirstUseClient stores whatever
 * pin arrives in an ObservedKey. Both go through trusting and KeyTrust.
 */
package com.cynoren.dshmobile.core.wire

import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

/**
 * TLS to a relay or harness whose certificate no authority signed: the peer is known by its
 * key's pin ("sha256/" + base64 of the SHA-256 of its public key, OkHttp's pin format), so the
 * host name is not checked.
 */
object RelayTls {
    fun fingerprintOf(certificate: X509Certificate): String = CertificatePinner.pin(certificate)

    /** A client that accepts only a host presenting [fingerprint]; any other key fails with [PinMismatchException]. */
    fun pinnedClient(base: OkHttpClient, fingerprint: String): OkHttpClient =
        base.trusting(KeyTrust { presented -> if (presented != fingerprint) throw PinMismatchException(fingerprint, presented) })

    /** A client that accepts the key the host presents and records it in [observed], to be pinned from then on. */
    fun trustOnFirstUseClient(base: OkHttpClient, observed: ObservedKey): OkHttpClient =
        base.trusting(KeyTrust { presented -> observed.pin = presented })

    /**
     * A fresh TLS context holds only the given trust manager and no client keys; newBuilder leaves
     * the base client untouched and returns a new one.
     */
    private fun OkHttpClient.trusting(trust: X509TrustManager): OkHttpClient {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trust), null)
        return newBuilder()
            .sslSocketFactory(context.socketFactory, trust)
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    /** Judges a server by its leaf certificate's pin alone. */
    private class KeyTrust(private val check: (String) -> Unit) : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // Only the leaf is pinned, and intermediates and their signatures are not consulted; a
            // throw here fails the handshake.
            check(fingerprintOf(chain.first()))
        }

        /**
         * This manager only judges servers, so asking it about a client certificate throws.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw UnsupportedOperationException("client certificates are not checked")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
