package com.cynoren.dshmobile.core.wire

/**
 * Data-class equality compares multipart by array reference, not by content.
 */
data class RpcHttpResponse(
    val status: Int,
    val body: String,
    val contentType: String? = null,
    /** multipart/mixed のraw body（binary mode 用）。null の場合は非binary mode。 */
    val multipart: ByteArray? = null,
)
