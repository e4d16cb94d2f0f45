package com.cynoren.dshmobile.core.wire

/** Outcome of decoding a pairing payload. */
sealed interface PairingPayloadResult {
    /** A supported payload. */
    data class Valid(val payload: RelayPairingPayload) : PairingPayloadResult

    /** A pairing code whose [version] is newer than this app supports. */
    data class TooNew(val version: Int) : PairingPayloadResult

    /** Not a pairing code at all. */
    data object NotAPairingCode : PairingPayloadResult
}
