package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A slash command the host offers; one with an [input] takes text or attachments after its name. */
@Serializable
data class CommandDescriptor(
    val name: String,
    val description: String = "",
    val input: CommandInputDescriptor? = null,
) {
    /** The command line that runs it as it is. */
    val line: String get() = "/$name"

    /** What the composer is set to so the user can type the command's input. */
    val draftPrefix: String get() = "/$name "
}
