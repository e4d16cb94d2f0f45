/*
 * Host limits on images, checked per image by admitImage and per message by admitBatch.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * The limits the host puts on images sent with one message: how many, how large each and all
 * together, how many pixels and how wide or tall, and which media types.
 */
@Serializable
data class ImageLimitsView(
    val maxImagesPerMessage: Int = 10,
    val maxImageBytes: Long = 5L * 1024 * 1024,
    val maxBatchBytes: Long = 20L * 1024 * 1024,
    val maxPixels: Long = 40_000_000L,
    val maxDimension: Int = 8000,
    val mediaTypes: List<String> = listOf("image/png", "image/jpeg", "image/gif", "image/webp"),
) {
    /** Whether one more image of [size] bytes fits a message already holding [count] images of [bytes]. */
    fun admitBatch(count: Int, bytes: Long, size: Int): ImageRejection? = when {
        // With the default 10, an eleventh image (count 10) is refused.
        count >= maxImagesPerMessage -> ImageRejection.TOO_MANY
        // Example: 18 MiB already held plus a 3 MiB image is 21 MiB, over the 20 MiB default.
        bytes + size > maxBatchBytes -> ImageRejection.BATCH_TOO_LARGE
        else -> null
    }

    /**
     * Whether an image is acceptable on its own. [detectedType], read from the image bytes, wins over
     * the [declaredType]; an image whose bytes disagree with its declared type is refused.
     */
    fun admitImage(declaredType: String, detectedType: String?, size: Int, width: Int, height: Int): ImageRejection? {
        // Checks run in order and the first failing one decides the rejection.
        val type = detectedType ?: declaredType
        return when {
            type !in mediaTypes -> ImageRejection.UNSUPPORTED_TYPE
            // An empty declaredType skips this mismatch check.
            detectedType != null && declaredType.isNotEmpty() && declaredType != detectedType -> ImageRejection.UNSUPPORTED_TYPE
            size > maxImageBytes -> ImageRejection.TOO_LARGE
            // toLong keeps the product from overflowing Int; 8000 x 6000 = 48,000,000 exceeds the
            // default, so TOO_MANY_PIXELS wins before the dimension check.
            width.toLong() * height > maxPixels -> ImageRejection.TOO_MANY_PIXELS
            maxOf(width, height) > maxDimension -> ImageRejection.DIMENSION_TOO_LARGE
            else -> null
        }
    }
}
