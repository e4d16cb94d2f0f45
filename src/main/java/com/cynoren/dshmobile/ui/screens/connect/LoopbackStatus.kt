package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.ProbeOutcome
import com.cynoren.dshmobile.core.wire.dto.HostDescription

/**
 * The loopback probe state, derived from a [ProbeOutcome] by [toLoopbackStatus].
 * Sibling of [com.cynoren.dshmobile.ui.screens.connect.HostProbe].
 */
sealed interface LoopbackStatus {
    /** No probe verdict yet. */
    data object Unknown : LoopbackStatus

    /** The host answered with its description. */
    data class Ready(val description: HostDescription?) : LoopbackStatus

    /** The host answered but the request was not authenticated. */
    data object NeedsSignIn : LoopbackStatus

    /** Reachability failure — Refused / Timeout / Unreachable / DnsFailure. */
    data class Down(val outcome: ProbeOutcome) : LoopbackStatus

    /**
     * Not a reachability problem — TrustFence, PairingRequired, RelayUnauthenticated, CertificateChanged,
     * NotAHarness, TlsFailure or any other outcome.
     */
    data class Foreign(val outcome: ProbeOutcome) : LoopbackStatus
}
