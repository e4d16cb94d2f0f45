package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * A page of a workspace file's text: [lines] lines from line [offset] (1-based) of the file at
 * [version]; [eof] is true when the page reaches the end of the file.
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
