/*
 * Names the reasons a connect attempt can end, which ConnectionManager publishes in its state.
 * Each data object is one fixed reason, and Other carries whatever message the causing error had.
 */
package com.cynoren.dshmobile.connection

/** Why a connect attempt failed; each case has its connect_fail_* text. */
sealed interface ConnectFailure {
    /** The address can't be used. */
    data object Invalid : ConnectFailure
    data object Dns : ConnectFailure
    data object Refused : ConnectFailure
    data object Timeout : ConnectFailure
    data object Tls : ConnectFailure
    /** The host's key doesn't match the one pinned for it. */
    data object Certificate : ConnectFailure
    /** Something answered, but not like a harness. */
    data object NotHarness : ConnectFailure
    data object Unauthenticated : ConnectFailure
    /** This device isn't paired with the harness, or its pairing was revoked. */
    data object Pairing : ConnectFailure
    /** The relay token expired or was revoked. */
    data object RelaySession : ConnectFailure
    /** The harness accepts connections only from its own network. */
    data object Fence : ConnectFailure
    /** The harness answered, but the live streams could not be opened. */
    data object Streams : ConnectFailure
    /**
     * detail is the failing error's message and may be null.
     */
    data class Other(val detail: String?) : ConnectFailure
}
