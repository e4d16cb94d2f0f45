package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.dto.HostDescription

/**
 * Result of probing one `(host, port)`. Only [Reachable] means a harness answered; the rest
 * describe why it didn't.
 */
sealed interface ProbeOutcome {
    /** A harness answered; [description] may be null. */
    data class Reachable(val description: HostDescription?) : ProbeOutcome
    /**
     * Every case from here on is a failure, and each is a data object, so matching on them needs
     * no fields.
     */
    data object NotAHarness : ProbeOutcome
    data object Timeout : ProbeOutcome
    data object Refused : ProbeOutcome
    data object Unreachable : ProbeOutcome
    data object DnsFailure : ProbeOutcome
    data object TlsFailure : ProbeOutcome
    data object CertificateChanged : ProbeOutcome
    data object Unauthenticated : ProbeOutcome
    data object PairingRequired : ProbeOutcome
    data object RelayUnauthenticated : ProbeOutcome
    data object TrustFence : ProbeOutcome
    /**
     * Any failure without its own case above; [detail] is free text.
     */
    data class Other(val detail: String) : ProbeOutcome
}
