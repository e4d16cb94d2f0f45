/*
 * An IOException subclass that also carries an integer status and an optional retryAfterSeconds
 * value.
 */
package com.cynoren.dshmobile.core.wire

import java.io.IOException

class RpcTransportException(
    val status: Int,
    message: String,
    cause: Throwable? = null,
    val retryAfterSeconds: Long? = null,
) : IOException(message, cause)
