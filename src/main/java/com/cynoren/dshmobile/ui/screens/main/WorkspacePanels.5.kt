package com.cynoren.dshmobile.ui.screens.main

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Shows one page of a PDF at a time, with buttons to move between pages. */
@Composable
private fun PdfPreview(bytes: ByteArray, modifier: Modifier) {
    val context = LocalContext.current
    val page = remember(bytes) { mutableIntStateOf(0) }
    val count = remember(bytes) { mutableIntStateOf(0) }
    val failure = remember(bytes) { mutableStateOf(false) }
    // Keyed on the page index, so changing pages clears the old image until the new page has
    // rendered.
    val bitmap = remember(bytes, page.intValue) { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(bytes, page.intValue) {
        bitmap.value = withContext(Dispatchers.IO) {
            // Renders the current page; updates the page count, or the failure flag on error.
            try {
                // PdfRenderer reads from a seekable file descriptor rather than a byte array, so
                // the bytes are written to a temporary file in the cache directory first.
                val file = File.createTempFile("preview", ".pdf", context.cacheDir)
                try {
                    file.writeBytes(bytes)
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                        PdfRenderer(descriptor).use { renderer ->
                            count.intValue = renderer.pageCount
                            renderer.openPage(page.intValue).use { pdfPage ->
                                val rendered = Bitmap.createBitmap(
                                    pdfPage.width,
                                    pdfPage.height,
                                    Bitmap.Config.ARGB_8888,
                                )
                                // One pixel per PDF point, at the page's own size.
                                pdfPage.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                rendered.asImageBitmap()
                            }
                        }
                    }
                } finally {
                    // This runs after the descriptor and renderer have closed, and also when
                    // rendering fails, so no temporary file is left behind.
                    file.delete()
                }
            } catch (e: Exception) {
                // Any error, including an out-of-range page index, ends here. The flag stays set
                // until the bytes change.
                failure.value = true
                null
            }
        }
    }
    Column(modifier = modifier) {
        if (failure.value) Text(stringResource(R.string.panel_failed))
        bitmap.value?.let {
            Image(it, contentDescription = null, modifier = Modifier.weight(1f).fillMaxWidth())
        }
        Row {
            TextButton(onClick = { page.intValue -= 1 }, enabled = page.intValue > 0) { }
            // The count reads 0 until the first render finishes.
            Text("${page.intValue + 1} / ${count.intValue}", Modifier.padding(16.dp))
            TextButton(
                onClick = { page.intValue += 1 },
                enabled = page.intValue + 1 < count.intValue,
            ) { }
        }
    }
}

/**
 * 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". The decimal separator follows the default
 * locale.
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
