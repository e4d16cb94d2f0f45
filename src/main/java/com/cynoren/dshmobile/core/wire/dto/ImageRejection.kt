/*
 * Declares a fixed set of eleven image-rejection codes as enum constants, with no fields or
 * methods.
 */
package com.cynoren.dshmobile.core.wire.dto

/** Closed enum of image-rejection codes. */
enum class ImageRejection {
    UNSUPPORTED_TYPE,
    TOO_LARGE,
    TOO_MANY_PIXELS,
    DIMENSION_TOO_LARGE,
    TOO_MANY,
    BATCH_TOO_LARGE,
    MODEL_UNSUPPORTED,
    SUBAGENT_UNSUPPORTED,
    FILE_NOT_STAGED,
    SUBAGENT_FILE_UNSUPPORTED,
    /**
     * Appending new constants after this one keeps every existing ordinal (0 to 10) unchanged.
     */
    UNKNOWN,
}
