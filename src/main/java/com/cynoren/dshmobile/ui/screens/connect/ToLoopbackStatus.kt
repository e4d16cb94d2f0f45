@file:JvmName("LoopbackStatusKt")

package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.ProbeOutcome

/**
 * Maps a probe outcome to the loopback status.
 *
 * EXHAUSTIVE BY DESIGN: there is NO `else` arm, so adding a [ProbeOutcome] variant is a compile error here
 * rather than a silent fall-through.
 */
fun ProbeOutcome.toLoopbackStatus(): LoopbackStatus = when (this) {
    is ProbeOutcome.Reachable -> LoopbackStatus.Ready(description)
    // The host answered, so this is not Down.
    ProbeOutcome.Unauthenticated -> LoopbackStatus.NeedsSignIn
    // Only these four reachability failures map to Down, which keeps the exact outcome.
    ProbeOutcome.Refused,
    ProbeOutcome.Timeout,
    ProbeOutcome.DnsFailure,
    ProbeOutcome.Unreachable -> LoopbackStatus.Down(this)
    // Other needs `is` because it carries data.
    ProbeOutcome.TrustFence,
    ProbeOutcome.PairingRequired,
    ProbeOutcome.RelayUnauthenticated,
    ProbeOutcome.CertificateChanged,
    ProbeOutcome.NotAHarness,
    ProbeOutcome.TlsFailure,
    is ProbeOutcome.Other -> LoopbackStatus.Foreign(this)
}
