package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

/**
 * One page of a workspace text file: [lines] lines from line [offset] (1-based) of the file at
 * [version]; [eof] when the page reaches the end.
 */
@Serializable
data class WorkspaceFileText(
    val absolutePath: String,
    val version: String,
    val text: String,
    val offset: Int,
    val lines: Int,
    val eof: Boolean,
)
