/*
 * Copies the stream into memory in 8 KiB reads and leaves it open.
 */
package com.cynoren.dshmobile.core.session

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads [stream] to its end, or returns null as soon as it holds more than [maxRead] bytes, so an
 * oversized image is never read whole.
 */
fun readImageBounded(stream: InputStream, maxRead: Long): ByteArray? {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    var total = 0L
    while (true) {
        val n = stream.read(buffer)
        if (n < 0) return out.toByteArray()
        total += n
        // The count is checked before writing, so exactly maxRead bytes still come back whole.
        if (total > maxRead) return null
        out.write(buffer, 0, n)
    }
}
