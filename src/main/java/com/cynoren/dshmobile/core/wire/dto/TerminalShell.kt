package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A terminal shell: executable path, its arguments and a display name. */
@Serializable
data class TerminalShell(
    val path: String,
    val args: List<String> = emptyList(),
    val name: String,
)
