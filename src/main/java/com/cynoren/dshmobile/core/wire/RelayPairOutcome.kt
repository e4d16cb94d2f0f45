/*
 * Lists the results of a relay pairing attempt; only Paired carries a response, while Unreachable
 * carries a failure kind and an optional message.
 */
package com.cynoren.dshmobile.core.wire

sealed interface RelayPairOutcome {
    data class Paired(val response: RelayPairResponse) : RelayPairOutcome
    data object Rejected : RelayPairOutcome
    data class RateLimited(val retryAfterSeconds: Long) : RelayPairOutcome
    data class Unreachable(val kind: TransportFailure, val message: String?) : RelayPairOutcome
    data object HostRefused : RelayPairOutcome
    data object NotARelay : RelayPairOutcome
}
