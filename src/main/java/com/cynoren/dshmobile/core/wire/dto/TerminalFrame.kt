package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * A frame of a terminal stream, a "snapshot" of the screen or an "output" that follows it; output
 * frames are numbered by [sequence] without gaps.
 */
@Serializable
data class TerminalFrame(
    val type: String,
    val sequence: Long? = null,
)
