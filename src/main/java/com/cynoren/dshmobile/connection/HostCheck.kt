/*
 * Checks whether an address runs a harness by calling host/describe through the API client, then
 * maps each way that call can fail onto a probe outcome and from there onto a connect failure.
 * describeHost treats any RPC answer, ok or error, as Reachable. It hands every other exception to
 * probeOutcomeOf, which sorts HTTP status, decode and transport failures and reads the host's
 * relay flag for 401 and 403. toConnectFailure turns a failed outcome into the matching
 * ConnectFailure.
 */
package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.RpcTransportException
import com.cynoren.dshmobile.core.wire.TransportFailure
import com.cynoren.dshmobile.core.wire.dto.HostDescription
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

/** The RPC method a harness answers with its [HostDescription] (no arguments). */
const val HOST_DESCRIBE_METHOD = "host/describe"

/**
 * Asks [api] to describe its host: the check that an address is a harness, shared by the probes
 * and the connect. A harness that answers the call with an RPC error is still a harness.
 */
internal suspend fun describeHost(api: DshApiClient, host: HostConfig): ProbeOutcome =
    try {
        // An empty JSON object is sent as the params, since the method takes no arguments.
        when (val result = api.call(HOST_DESCRIBE_METHOD, JsonObject(emptyMap()), HostDescription.serializer())) {
            is RpcResult.Ok -> ProbeOutcome.Reachable(result.value)
            is RpcResult.Err -> ProbeOutcome.Reachable(null)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown ahead of the general catch, so a cancelled coroutine stops
        // instead of being reported as a failed probe.
        throw e
    } catch (e: Exception) {
        probeOutcomeOf(e, host)
    }

/**
 * Why a request to [host] got no harness answer. 401 is a missing or spent credential, 403 a
 * refusal (a relay's host refusing this device, or a harness fencing off this network); another
 * HTTP answer or a body that is not the RPC's JSON comes from something other than a harness.
 */
internal fun probeOutcomeOf(error: Throwable, host: HostConfig): ProbeOutcome = when (error) {
    is RpcTransportException -> when {
        // The same status means different things by route: a 401 through a relay is
        // RelayUnauthenticated, and a direct one is Unauthenticated.
        error.status == 401 -> if (host.isRelay) ProbeOutcome.RelayUnauthenticated else ProbeOutcome.Unauthenticated
        error.status == 403 -> if (host.isRelay) ProbeOutcome.PairingRequired else ProbeOutcome.TrustFence
        // Statuses of 500 and above keep the server's message. Any remaining status, such as 404,
        // counts as NotAHarness.
        error.status >= 500 -> ProbeOutcome.Other(error.message ?: "HTTP ${error.status}")
        else -> ProbeOutcome.NotAHarness
    }
    is SerializationException -> ProbeOutcome.NotAHarness
    is IOException -> when (TransportFailure.of(error)) {
        // The when has no else branch, so every value of TransportFailure must be mapped here
        // before the code compiles.
        TransportFailure.DNS -> ProbeOutcome.DnsFailure
        TransportFailure.REFUSED -> ProbeOutcome.Refused
        TransportFailure.TIMEOUT -> ProbeOutcome.Timeout
        TransportFailure.TLS -> ProbeOutcome.TlsFailure
        TransportFailure.CERTIFICATE_PIN -> ProbeOutcome.CertificateChanged
        TransportFailure.OTHER -> ProbeOutcome.Unreachable
    }
    else -> ProbeOutcome.Other(error.message ?: error.toString())
}

/** The connect failure a failed check stands for; a check that found the harness has none. */
internal fun ProbeOutcome.toConnectFailure(): ConnectFailure? = when (this) {
    is ProbeOutcome.Reachable -> null
    ProbeOutcome.NotAHarness -> ConnectFailure.NotHarness
    ProbeOutcome.Timeout -> ConnectFailure.Timeout
    ProbeOutcome.Refused -> ConnectFailure.Refused
    // Unreachable carries no detail, so it becomes Other with a null detail, while an Other
    // outcome passes its message on.
    ProbeOutcome.Unreachable -> ConnectFailure.Other(null)
    ProbeOutcome.DnsFailure -> ConnectFailure.Dns
    ProbeOutcome.TlsFailure -> ConnectFailure.Tls
    ProbeOutcome.CertificateChanged -> ConnectFailure.Certificate
    ProbeOutcome.Unauthenticated -> ConnectFailure.Unauthenticated
    ProbeOutcome.PairingRequired -> ConnectFailure.Pairing
    ProbeOutcome.RelayUnauthenticated -> ConnectFailure.RelaySession
    ProbeOutcome.TrustFence -> ConnectFailure.Fence
    is ProbeOutcome.Other -> ConnectFailure.Other(detail)
}
