/*
 * Defines the calls for reaching the RPC server: post sends a string body, upload streams a body
 * of known length, and download passes the response to a consumer.
 */
package com.cynoren.dshmobile.core.wire

import java.io.InputStream

interface RpcTransport {
    suspend fun post(path: String, body: String): RpcHttpResponse

    suspend fun upload(
        path: String,
        contentType: String,
        contentLength: Long,
        body: InputStream,
        onProgress: ((Long) -> Unit)? = null,
    ): RpcHttpResponse

    /**
     * Whatever consume returns becomes download's result, so the caller chooses T.
     */
    suspend fun <T> download(
        path: String,
        consume: (String, String, InputStream) -> T,
    ): T
}
