/*
 * Renders one page of an in-memory PDF into an ImageBitmap for preview. The bytes are copied to a
 * temporary cache file, opened read-only and passed to PdfRenderer. The page count is written to
 * countState, and the page to show is read from pageState. Any failure other than cancellation
 * sets failureState and returns null.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class PdfPreviewLoader(
    private val context: Context,
    private val bytes: ByteArray,
    private val countState: MutableIntState,
    private val pageState: MutableIntState,
    private val failureState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? {
        val file = File.createTempFile("preview-", ".pdf", context.cacheDir)
        return try {
            file.writeBytes(bytes)
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    countState.intValue = renderer.pageCount
                    // An empty document returns null without setting failureState.
                    if (countState.intValue == 0) return@use null
                    // Out-of-range page requests are clamped to the first or last page.
                    val index = pageState.intValue.coerceIn(0, countState.intValue - 1)
                    renderer.openPage(index).use { page ->
                        val maxEdge = 2048f
                        // Caps the longer edge near 2048 pixels and never scales above 2x; a
                        // 612x792 page gives min(2, 2048/792≈2.59) = 2, so 1224x1584.
                        val scale = minOf(2f, maxEdge / maxOf(page.width, page.height))
                        val width = (page.width * scale).toInt().coerceAtLeast(1)
                        val height = (page.height * scale).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // Fills the bitmap with white so areas the page leaves unpainted show
                        // white, not transparent.
                        bitmap.eraseColor(0xFFFFFFFF.toInt())
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap.asImageBitmap()
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as a preview failure.
            throw error
        } catch (_: Exception) {
            failureState.value = true
            null
        } finally {
            // Runs on every outcome, so the temporary copy is removed after success, failure or
            // cancellation.
            file.delete()
        }
    }
}
