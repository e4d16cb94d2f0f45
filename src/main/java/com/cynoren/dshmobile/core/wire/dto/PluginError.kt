package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A plugin failure: its [code] and the host's technical [diagnostic], if any. */
@Serializable
data class PluginError(
    val code: String,
    val diagnostic: String? = null,
)
