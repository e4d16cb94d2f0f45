package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.ImageRejection

/**
 * Tracks the image count and byte total of a message and admits further
 * photos against the batch and per-image limits.
 */
class PhotoBatchAdmission(
    private val limits: ImageLimitsView,
    existingImageBytes: List<Int>,
) {
    var count: Int = existingImageBytes.size
        private set
    var bytes: Long = existingImageBytes.sumOf { it.toLong() }
        private set
    val full: Boolean get() = count >= limits.maxImagesPerMessage

    fun accept(declaredType: String, detectedType: String?, size: Int, width: Int, height: Int): ImageRejection? {
        val batch = limits.admitBatch(count, bytes, size)
        val verdict = batch ?: limits.admitImage(declaredType, detectedType, size, width, height)
        if (verdict == null) {
            count++
            bytes += size
        }
        return verdict
    }
}
