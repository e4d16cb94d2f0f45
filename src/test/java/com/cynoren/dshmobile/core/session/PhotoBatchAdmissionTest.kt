/*
 * Checks the order in which PhotoBatchAdmission rejects photos against small limits, and the byte
 * cap that readImageBounded applies.
 */
package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.ImageRejection
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhotoBatchAdmissionTest {
    private val limits = ImageLimitsView(
        maxImagesPerMessage = 3,
        maxImageBytes = 100,
        maxBatchBytes = 150,
        maxPixels = 10_000,
        maxDimension = 200,
        mediaTypes = listOf("image/png", "image/jpeg"),
    )

    @Test
    fun photosAreAdmittedAgainstTheImageAndBatchLimits() {
        // The 40 existing bytes and the existing image both count toward the batch, so after two
        // more images count is 3 and the batch is full.
        val admission = PhotoBatchAdmission(limits, existingImageBytes = listOf(40))
        assertEquals(ImageRejection.UNSUPPORTED_TYPE, admission.accept("image/gif", "image/gif", 10, 10, 10))
        // Bytes that read as another type than the one declared are refused.
        assertEquals(ImageRejection.UNSUPPORTED_TYPE, admission.accept("image/png", "image/jpeg", 10, 10, 10))
        assertEquals(ImageRejection.TOO_LARGE, admission.accept("image/png", null, 101, 10, 10))
        // 101 by 100 is 10,100 pixels, over the 10,000 limit, while the 10 bytes and both sides
        // stay within their bounds.
        assertEquals(ImageRejection.TOO_MANY_PIXELS, admission.accept("image/png", null, 10, 101, 100))
        assertEquals(ImageRejection.DIMENSION_TOO_LARGE, admission.accept("image/png", null, 10, 201, 10))
        // 40 plus 100 gives 140 bytes, which is within the 150-byte batch limit.
        assertNull(admission.accept("image/png", "image/png", 100, 10, 10))
        // 140 plus 11 would be 151, one over the batch limit, so nothing is added.
        assertEquals(ImageRejection.BATCH_TOO_LARGE, admission.accept("image/png", null, 11, 10, 10))
        assertFalse(admission.full)
        // 140 plus 10 reaches exactly 150, which is allowed, and this makes the third image.
        assertNull(admission.accept("image/jpeg", null, 10, 10, 10))
        assertTrue(admission.full)
        assertEquals(ImageRejection.TOO_MANY, admission.accept("image/jpeg", null, 1, 1, 1))
        assertEquals(3, admission.count)
        assertEquals(150L, admission.bytes)
    }

    @Test
    fun boundedReadRefusesAStreamLongerThanTheBound() {
        val bytes = ByteArray(20_000) { it.toByte() }
        // A stream exactly as long as the bound is read whole, and a bound one byte shorter yields
        // null.
        assertArrayEquals(bytes, readImageBounded(ByteArrayInputStream(bytes), 20_000))
        assertNull(readImageBounded(ByteArrayInputStream(bytes), 19_999))
    }
}
