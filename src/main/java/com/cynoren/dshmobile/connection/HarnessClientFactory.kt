/*
 * Builds the HTTP, RPC and stream clients for one host. httpClient first pins the key of a TLS
 * host that has a relay fingerprint. It then adds one interceptor that sends a bearer token for a
 * relay host or a session cookie for a loopback host. create wraps that client in an RPC
 * transport, an API client and a stream multiplexer for the host's base URL.
 */
package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.OkHttpRpcTransport
import com.cynoren.dshmobile.core.wire.RelayTls
import com.cynoren.dshmobile.core.wire.RemoteStreamMux
import com.cynoren.dshmobile.core.wire.RpcTransport
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient

/** The RPC client and the stream multiplexer of one host, sharing one HTTP client. */
class HarnessClients(
    val host: HostConfig,
    val transport: RpcTransport,
    val api: DshApiClient,
    val mux: RemoteStreamMux,
)

/**
 * Builds the clients a host is reached with: its key pinned when its relay identity names one,
 * the relay token (Authorization: Bearer) for a relay host, the sign-in session cookie for a
 * harness on this phone.
 */
@Singleton
class HarnessClientFactory @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentials: RelayCredentialStore,
    private val sessions: HarnessSessionStore,
) {
    /** A client that accepts only a host presenting [pinnedFingerprint]; another key fails with PinMismatchException. */
    fun httpClient(pinnedFingerprint: String): OkHttpClient = RelayTls.pinnedClient(okHttpClient, pinnedFingerprint)

    /** The HTTP client for [host], built on [base] (e.g. one with shorter timeouts for a probe). */
    suspend fun httpClient(host: HostConfig, base: OkHttpClient = okHttpClient): OkHttpClient {
        val pin = host.relay?.fingerprint
        // A plain-HTTP host never gets a pin, even if it has a relay fingerprint.
        val client = if (pin != null && host.useTls) RelayTls.pinnedClient(base, pin) else base
        val token = if (host.isRelay) credentials.token(host.id) else null
        val cookie = if (host.isLoopback) sessions.cookie(host.host, host.port) else null
        // Token and cookie are read on every call, so a new dial picks up changes; with neither,
        // the client is returned as it is.
        if (token == null && cookie == null) return client
        return client.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                if (token != null) request.header("Authorization", "Bearer $token")
                // header() replaces any value the request already had under the same name.
                if (cookie != null) request.header("Cookie", cookie)
                chain.proceed(request.build())
            }
            .build()
    }

    suspend fun create(host: HostConfig, base: OkHttpClient = okHttpClient): HarnessClients {
        // Transport and mux share this one client, so both carry the same pin and headers.
        val client = httpClient(host, base)
        val transport = OkHttpRpcTransport(client, host.baseUrl)
        return HarnessClients(host, transport, DshApiClient(transport), RemoteStreamMux(client, host.baseUrl))
    }
}
