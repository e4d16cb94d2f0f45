package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One decoded pick: its pixel size, the detected media type and an optional preview bitmap.
 */
internal data class DecodedPick(
    val width: Int,
    val height: Int,
    val detectedMediaType: String?,
    val preview: ImageBitmap?,
)
