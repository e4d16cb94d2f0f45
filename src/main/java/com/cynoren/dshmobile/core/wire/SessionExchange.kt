package com.cynoren.dshmobile.core.wire

/** Outcome of a session exchange. Only [Granted] carries a usable cookie. */
sealed class SessionExchange {
    /** The session cookie that was granted. */
    data class Granted(val cookie: String) : SessionExchange()

    /** The server answered but refused, with the given status. */
    data class Refused(val status: Int) : SessionExchange()

    /** No usable answer because of a transport failure. */
    data class Unreachable(val kind: TransportFailure, val message: String?) : SessionExchange()
}
