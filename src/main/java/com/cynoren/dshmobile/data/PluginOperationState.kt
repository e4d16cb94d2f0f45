package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.PluginChangeResult

/**
 * One plugin change on [host]: running ([busy], at [phase]), finished with [result], or [unknown]
 * when this client lost track of it. [requestId] names it to the host; [log] is its output so far;
 * an install names its [target] and [registry].
 */
data class PluginOperationState(
    val host: String = "",
    val busy: Boolean = false,
    val result: PluginChangeResult? = null,
    val unknown: Boolean = false,
    val phase: String? = null,
    val requestId: String? = null,
    val error: String? = null,
    val log: String = "",
    val target: String? = null,
    val registry: String? = null,
)
