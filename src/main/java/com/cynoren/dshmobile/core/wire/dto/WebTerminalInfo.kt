package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A terminal opened on the host. */
@Serializable
data class WebTerminalInfo(
    val id: String,
)
