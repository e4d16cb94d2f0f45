package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The limits of a workspace terminal: the largest input write and the largest size in columns and rows. */
@Serializable
data class TerminalEnvironment(
    val maxInputBytes: Int,
    val maxCols: Int,
    val maxRows: Int,
)
