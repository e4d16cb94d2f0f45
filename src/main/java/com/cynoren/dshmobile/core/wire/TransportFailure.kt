/*
 * Sorts a failed call's exception into a coarse category by scanning its cause chain.
 */
package com.cynoren.dshmobile.core.wire

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Why a request never got an answer. */
enum class TransportFailure {
    DNS, REFUSED, TIMEOUT, TLS,
    /** The host presented a key other than the pinned one ([PinMismatchException]). */
    CERTIFICATE_PIN,
    OTHER;

    companion object {
        /** Classifies [error], looking through its causes: a pin mismatch wins over the TLS error wrapping it. */
        fun of(error: Throwable): TransportFailure {
            // At most 8 links, so a deep or looping cause chain still ends.
            val chain = generateSequence(error) { it.cause }.take(8).toList()
            // Types are tested in this order across the whole chain, so an SSLException caused by
            // a pin mismatch is CERTIFICATE_PIN and a SocketTimeoutException, being an
            // InterruptedIOException, is TIMEOUT.
            return when {
                chain.any { it is PinMismatchException } -> CERTIFICATE_PIN
                chain.any { it is UnknownHostException } -> DNS
                chain.any { it is ConnectException } -> REFUSED
                chain.any { it is InterruptedIOException } -> TIMEOUT
                chain.any { it is SSLException } -> TLS
                else -> OTHER
            }
        }
    }
}
