/*
 * Fetches, decodes and caches attachment images for a composable. rememberAttachmentImage builds
 * the cache key from the ambient host and session and serves a cache hit at once. Otherwise it
 * calls sessionAttachment and decodes the base64 payload off the composition thread with
 * decodeAttachment. Only successes are cached, so a failed image is tried again the next time its
 * state is produced.
 */
package com.cynoren.dshmobile.ui.media

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.SessionAttachmentValue
import com.cynoren.dshmobile.core.wire.requestOf
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.put

/**
 * Loads image attachment [attachmentId] of the session in [LocalAttachmentScope] from its host
 * through [store], decoded small enough for a [viewportPx]-wide screen ([wantedWidth] x
 * [wantedHeight] is its size when known), and keeps it in [cache]. A cached image is Ready at
 * once; no scope, no connection to that host, a refused call or undecodable data give Failed.
 */
@Composable
fun rememberAttachmentImage(
    attachmentId: String,
    wantedWidth: Int,
    wantedHeight: Int,
    viewportPx: Int,
    store: SessionStore,
    cache: AttachmentCache,
): State<AttachmentImageState> {
    val scope = LocalAttachmentScope.current
    // No scope means no key, so nothing can be read from or written to the cache.
    val key = scope?.let { AttachmentCache.keyOf(it.first, it.second, attachmentId, viewportPx) }
    val cached = key?.let { cache[it] }
    // The producer runs again whenever key changes, that is, for another host, session, attachment
    // or viewport width.
    return produceState(
        initialValue = if (cached != null) AttachmentImageState.Ready(cached) else AttachmentImageState.Loading,
        key,
    ) {
        // When the state is already Ready, nothing is fetched.
        if (value is AttachmentImageState.Ready) return@produceState
        val api = scope?.let { store.apiForHost(it.first) }
        // Fails without any call: with no scope or no connection to that host, there is nothing to
        // ask.
        if (scope == null || key == null || api == null) {
            value = AttachmentImageState.Failed
            return@produceState
        }
        // Replaces a Failed value left from before with Loading while the request runs.
        value = AttachmentImageState.Loading
        val image = try {
            when (val result = api.sessionAttachment(scope.second, attachmentId)) {
                is RpcResult.Ok -> withContext(Dispatchers.Default) {
                    decodeAttachment(result.value.data, wantedWidth, wantedHeight, viewportPx)
                }
                is RpcResult.Err -> null
            }
        } catch (e: Exception) {
            // Cancellation, from leaving composition or from a key change, must propagate. Every
            // other error ends as Failed.
            if (e is CancellationException) throw e
            null
        }
        value = if (image != null) {
            cache[key] = image
            AttachmentImageState.Ready(image)
        } else {
            AttachmentImageState.Failed
        }
    }
}

/**
 * Reads one image attachment of a session:
 * session/attachment {"request":{"sessionId","attachmentId"}} -> SessionAttachmentValue, the
 * image bytes base64-encoded in `data`.
 */
suspend fun DshApiClient.sessionAttachment(sessionId: String, attachmentId: String): RpcResult<SessionAttachmentValue> =
    call(
        "session/attachment",
        requestOf {
            put("sessionId", sessionId)
            put("attachmentId", attachmentId)
        },
        SessionAttachmentValue.serializer(),
    )

/**
 * Decodes base64 image [data], halving its size while it would still be at least [viewportPx]
 * wide on its longer side. The size comes from [width] x [height] when known, else from the
 * image's own header. Null when the data is not an image.
 */
private fun decodeAttachment(data: String, width: Int, height: Int, viewportPx: Int): ImageBitmap? {
    // Malformed base64 throws, and runCatching turns that into null.
    val bytes = runCatching { Base64.decode(data, Base64.DEFAULT) }.getOrNull() ?: return null
    var side = maxOf(width, height)
    if (side <= 0) {
        // inJustDecodeBounds reads only the header into outWidth and outHeight without allocating
        // pixels. For data that is not an image both stay negative, so no downsampling follows.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        side = maxOf(bounds.outWidth, bounds.outHeight)
    }
    var sample = 1
    // inSampleSize doubles while the halved side still reaches the viewport. Example: side 4000
    // and viewport 1080 give 2 (2000 wide), since 4000 / 4 = 1000 falls short. Without the
    // viewportPx check the loop would not stop at 0, since every non-negative quotient passes.
    if (viewportPx > 0) while (side / (sample * 2) >= viewportPx) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // decodeByteArray returns null for data it cannot decode.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
}
