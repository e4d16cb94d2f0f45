package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.compose.runtime.State

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.PhotoBatchAdmission
import com.cynoren.dshmobile.core.session.readImageBounded
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.ImageRejection

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked [uris] on `Dispatchers.IO` into batch-admitted
 * [PendingAttachment.Image]s and appends them to [target]. Every failure becomes a
 * localized reason, collected and shown once per batch. The open stream is closed
 * right after the bounded read. Any non-cancellation failure is isolated per photo;
 * it never aborts the whole batch.
 */
internal class ImagePickLoader(
    private val target: ComposerDraft,
    private val toast: Pair<State<String?>, (String?) -> Unit>,
    private val context: Context,
    private val limits: ImageLimitsView,
    private val uris: List<Uri>,
) {
    suspend fun load() {
        // Collected from the IO block and reported after it, so one toast covers the whole batch.
        val failures = mutableListOf<String>()
        try {
            // Admit against the images already queued so bytes/count never overshoot.
            val existing = target.attachments.filterIsInstance<PendingAttachment.Image>()
            val built = withContext(Dispatchers.IO) {
                val out = mutableListOf<PendingAttachment.Image>()
                // Seeded with the sizes of already queued images, so limits apply to the draft as
                // a whole.
                val admission = PhotoBatchAdmission(limits, existing.map { it.bytes })
                for (uri in uris) {
                    try {
                        // Stop the instant the batch count cap is reached.
                        if (admission.full) {
                            // Every remaining URI adds its own entry, so the toast count includes
                            // each photo skipped as over the limit.
                            failures += imageRejectionText(context, ImageRejection.TOO_MANY, limits)
                            continue
                        }
                        val cr = context.contentResolver
                        val mime = cr.getType(uri)
                        // A null stream is thrown and then caught below as the generic per-photo
                        // failure.
                        val stream = cr.openInputStream(uri) ?: throw IOException("Unreadable image")
                        // Bound the read by the image cap, never above Int (~2 GiB).
                        val maxRead = limits.maxImageBytes
                            .coerceIn(0L, Int.MAX_VALUE.toLong() - 1)
                        // The stream is closed even if the bounded read throws.
                        val bytes = stream.use { readImageBounded(it, maxRead) }
                        // A null read means the image exceeded the bound.
                        if (bytes == null) {
                            failures += imageRejectionText(context, ImageRejection.TOO_LARGE, limits)
                            continue
                        }
                        // A decode failure also lands in the generic catch and skips only this
                        // photo.
                        val pick = decodePick(bytes)
                        // Admit/reject with the detected media type.
                        val reject = admission.accept(
                            mime.orEmpty(), pick.detectedMediaType, bytes.size, pick.width, pick.height,
                        )
                        if (reject != null) {
                            failures += imageRejectionText(context, reject, limits)
                            continue
                        }
                        out += PendingAttachment.Image(
                            mediaType = mime.orEmpty(),
                            // Standard NO_WRAP base64, no line feeds.
                            dataBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                            preview = pick.preview,
                            bytes = bytes.size,
                            width = pick.width,
                            height = pick.height,
                        )
                    } catch (e: CancellationException) {
                        // Cooperative cancellation must propagate, never become a toast.
                        throw e
                    } catch (e: Exception) {
                        // Map every other failure to a localized reason; never abort the
                        // whole picker batch.
                        failures += context.getString(R.string.err_attachment_failed)
                    }
                }
                out
            }
            // Images are appended only after the whole batch is read, so a cancelled load adds
            // none.
            target.attachments.addAll(built)
            if (failures.isNotEmpty()) {
                toast.second(
                    context.getString(
                        R.string.photos_skipped,
                        failures.size,
                        failures.distinct().joinToString("; "),
                    ),
                )
            }
        } finally {
            // Runs on success, failure and cancellation, so the draft never stays marked as
            // preparing.
            target.preparing = false
        }
    }
}
