/*
 * Holds decoded images in a process-wide LRU map with a byte budget. Entries are keyed by a string
 * that joins host, session, attachment and viewport width.
 */
package com.cynoren.dshmobile.ui.media

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decoded attachment images kept in memory, so a transcript scrolled back and forth, or an image
 * opened full screen, is not fetched and decoded again. Bounded to an eighth of the app's heap by
 * bitmap bytes; the least recently used images go first.
 */
@Singleton
class AttachmentCache @Inject constructor() {
    /**
     * Capacity is counted in bytes: a 256 MiB heap limit gives 32 MiB. The clamp keeps a very
     * large maxMemory from overflowing Int.
     */
    private val images = object : LruCache<String, ImageBitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    ) {
        // Each entry counts by its bitmap's bytes, so one large image can push out many small
        // ones.
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.asAndroidBitmap().byteCount
    }

    /** The image cached under [key], or null. */
    operator fun get(key: String): ImageBitmap? = images.get(key)

    /** Caches [image] under [key], replacing what was there. */
    operator fun set(key: String, image: ImageBitmap) {
        images.put(key, image)
    }

    /**
     * Key fields are joined with a NUL character, so host "a" with session "bc" and host "ab" with
     * session "c" get different keys.
     */
    companion object {
        /**
         * The key of one attachment of a session on a host, decoded for a [viewportPx]-wide
         * screen, so a decode sized for a narrower screen never stands in for a wider one.
         */
        fun keyOf(host: String, sessionId: String, attachmentId: String, viewportPx: Int): String =
            "$host\u0000$sessionId\u0000$attachmentId\u0000$viewportPx"
    }
}
