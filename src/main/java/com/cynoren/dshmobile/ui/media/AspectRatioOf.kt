package com.cynoren.dshmobile.ui.media

/**
 * Width over height of an image of [width] x [height] pixels, for sizing its placeholder. An
 * unknown (zero or negative) size gives 4:3; extreme shapes are held between 1:4 and 4:1 so a
 * placeholder never becomes a sliver.
 */
fun aspectRatioOf(width: Int, height: Int): Float =
    if (width <= 0 || height <= 0) 4f / 3f else (width.toFloat() / height).coerceIn(0.25f, 4f)
