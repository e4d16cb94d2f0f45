package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Describes the input a command accepts: a [hint] text and whether [attachments] are allowed. */
@Serializable
data class CommandInputDescriptor(
    val hint: String = "",
    val attachments: Boolean = false,
)
