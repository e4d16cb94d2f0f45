package com.cynoren.dshmobile.ui.screens.pair

/** Why pairing failed, modeled as data so the view can pick its text from it. */
sealed interface PairFailure {
    data class Unreachable(val authority: String) : PairFailure
    data class RateLimited(val seconds: Long) : PairFailure
    /**
     * Cases without a payload are data objects, so they compare by identity and toString prints
     * only the case name.
     */
    data object InvalidCode : PairFailure
    data object Rejected : PairFailure
    data object Expired : PairFailure
    data class NotARelay(val authority: String) : PairFailure
    data class HostRefused(val authority: String) : PairFailure
    data object InvalidUrl : PairFailure
    data class TooNew(val version: Int) : PairFailure
    data class CertificateMismatch(val authority: String) : PairFailure
    data object NotAPairingCode : PairFailure
}
