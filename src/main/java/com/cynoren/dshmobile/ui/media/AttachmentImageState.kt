/*
 * Models an image load as loading, failed or ready with its bitmap.
 */
package com.cynoren.dshmobile.ui.media

import androidx.compose.ui.graphics.ImageBitmap

/** Where loading an attachment image stands. */
sealed interface AttachmentImageState {
    data object Loading : AttachmentImageState
    data object Failed : AttachmentImageState
    data class Ready(val image: ImageBitmap) : AttachmentImageState
}
