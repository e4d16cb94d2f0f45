package com.cynoren.dshmobile.core.wire

/**
 * Data-class equality compares multipart by array reference, not by content.
 */
data class RpcHttpResponse(
    val status: Int,
    val body: String,
    val contentType: String? = null,
    /** The raw multipart/mixed body, for binary mode; null outside binary mode. */
    val multipart: ByteArray? = null,
)
