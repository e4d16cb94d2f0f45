/*
 * Sends the RPC client's requests over OkHttp: JSON posts, streamed uploads and downloads. Every
 * path goes through execute, which awaits the enqueued call and then, on the IO dispatcher, closes
 * the response after one read function has used it. httpResponse turns a successful answer into an
 * RpcHttpResponse, reading the body as text or, for multipart, as bytes.
 */
package com.cynoren.dshmobile.core.wire

import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * [RpcTransport] over OkHttp. Paths are absolute paths on [baseUrl] (scheme, authority and the
 * host's base path). An answer other than 2xx is thrown as [RpcTransportException] with its
 * Retry-After seconds; a multipart answer comes back raw in [RpcHttpResponse.multipart].
 */
class OkHttpRpcTransport(
    private val client: OkHttpClient,
    private val baseUrl: String,
) : RpcTransport {
    override suspend fun post(path: String, body: String): RpcHttpResponse =
        execute(request(path).post(body.toRequestBody("application/json".toMediaType())).build(), ::httpResponse)

    override suspend fun upload(
        path: String,
        contentType: String,
        contentLength: Long,
        body: InputStream,
        onProgress: ((Long) -> Unit)?,
    ): RpcHttpResponse {
        // Streams the input instead of buffering it and declares the caller's content length; an
        // unparsable content type gives no media type.
        val streamed = object : RequestBody() {
            override fun contentType(): MediaType? = contentType.toMediaTypeOrNull()

            override fun contentLength(): Long = contentLength

            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(64 * 1024)
                var sent = 0L
                while (true) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    sent += read
                    // Progress is the running total sent, reported after each chunk of up to 64
                    // KiB is written.
                    onProgress?.invoke(sent)
                }
            }
        }
        return execute(request(path).post(streamed).build(), ::httpResponse)
    }

    /** Hands [consume] the content type, the file name (Content-Disposition, else the path's last segment) and the body. */
    override suspend fun <T> download(path: String, consume: (String, String, InputStream) -> T): T =
        execute(request(path).get().build()) { response ->
            val disposition = response.header("Content-Disposition").orEmpty()
            // The name runs up to a quote or semicolon: filename="report.pdf" gives report.pdf,
            // and filename=a.txt; x=1 gives a.txt.
            val name = Regex("filename=\"?([^\";]+)\"?").find(disposition)?.groupValues?.get(1)
                ?: response.request.url.pathSegments.last()
            // consume runs inside execute's use block, so the stream is closed once it returns and
            // must be read before then.
            consume(response.header("Content-Type").orEmpty(), name, response.body!!.byteStream())
        }

    /**
     * Trailing slashes of baseUrl are dropped so a path starting with / joins without a double
     * slash.
     */
    private fun request(path: String): Request.Builder = Request.Builder().url(baseUrl.trimEnd('/') + path)

    private fun httpResponse(response: Response): RpcHttpResponse {
        val type = response.header("Content-Type")
        val body = response.body!!
        // Multipart is judged by the body's media type; its bytes are kept and the text is left
        // empty.
        return if (body.contentType()?.type == "multipart") {
            RpcHttpResponse(response.code, "", type, body.bytes())
        } else {
            RpcHttpResponse(response.code, body.string(), type)
        }
    }

    private suspend fun <T> execute(request: Request, read: (Response) -> T): T {
        // The wait happens outside the IO dispatcher; only the response handling runs on it.
        val response = client.newCall(request).await()
        return withContext(Dispatchers.IO) {
            response.use {
                if (!it.isSuccessful) {
                    // The message keeps at most 512 characters of the body; a missing or
                    // non-numeric Retry-After gives null.
                    throw RpcTransportException(
                        status = it.code,
                        message = "HTTP ${it.code} ${it.body?.string().orEmpty().take(512)}".trim(),
                        retryAfterSeconds = it.header("Retry-After")?.toLongOrNull(),
                    )
                }
                read(it)
            }
        }
    }
}

/** Runs the call on OkHttp's dispatcher; cancelling the coroutine cancels the call. */
private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

        override fun onResponse(call: Call, response: Response) {
            // A response that arrives after cancellation is closed here, since nothing else will
            // receive it.
            if (continuation.isActive) continuation.resume(response) else response.close()
        }
    })
}
