package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Generic file upload request. */
@Serializable
data class EncodedFileUploadRequest(
    val data: String,
    val name: String? = null,
)
