package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.ImageRejection

/** Why a picture was left out, in the user's words. */
internal fun imageRejectionText(context: Context, rejection: ImageRejection, limits: ImageLimitsView): String =
    context.getString(
        when (rejection) {
            ImageRejection.UNSUPPORTED_TYPE -> R.string.err_image_unsupported_type
            ImageRejection.TOO_LARGE -> R.string.err_image_too_large
            ImageRejection.TOO_MANY_PIXELS -> R.string.err_image_pixels
            ImageRejection.DIMENSION_TOO_LARGE -> R.string.err_image_dimension
            ImageRejection.TOO_MANY -> R.string.err_image_too_many
            ImageRejection.BATCH_TOO_LARGE -> R.string.err_image_batch_too_large
            ImageRejection.MODEL_UNSUPPORTED -> R.string.err_image_model_unsupported
            ImageRejection.SUBAGENT_UNSUPPORTED -> R.string.err_image_subagent_unsupported
            ImageRejection.FILE_NOT_STAGED -> R.string.err_file_not_staged
            ImageRejection.SUBAGENT_FILE_UNSUPPORTED -> R.string.err_file_subagent_unsupported
            ImageRejection.UNKNOWN -> R.string.err_image_send_failed
        },
    )
