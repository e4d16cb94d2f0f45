package com.cynoren.dshmobile.core.wire.dto

/** Maps a rejection `reason` string to a typed [ImageRejection]. */
fun imageRejectionOf(reason: String): ImageRejection = when (reason) {
    "INVALID_IMAGE", "INVALID_IMAGE_BASE64", "UNSUPPORTED_IMAGE_TYPE", "IMAGE_TYPE_MISMATCH" -> ImageRejection.UNSUPPORTED_TYPE
    "IMAGE_TOO_LARGE" -> ImageRejection.TOO_LARGE
    "IMAGES_TOO_LARGE" -> ImageRejection.BATCH_TOO_LARGE
    "TOO_MANY_IMAGES" -> ImageRejection.TOO_MANY
    "IMAGE_TOO_MANY_PIXELS" -> ImageRejection.TOO_MANY_PIXELS
    "MODEL_DOES_NOT_SUPPORT_IMAGES" -> ImageRejection.MODEL_UNSUPPORTED
    "SUBAGENT_IMAGE_UNSUPPORTED" -> ImageRejection.SUBAGENT_UNSUPPORTED
    "IMAGE_DIMENSION_TOO_LARGE" -> ImageRejection.DIMENSION_TOO_LARGE
    "ATTACHMENT_NOT_FOUND", "FILE_NOT_STAGED" -> ImageRejection.FILE_NOT_STAGED
    "SUBAGENT_FILE_UNSUPPORTED" -> ImageRejection.SUBAGENT_FILE_UNSUPPORTED
    else -> ImageRejection.UNKNOWN
}
