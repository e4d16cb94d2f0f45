package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Edits automation [id]. Fields left null are kept; the schedule changes only when
 * [scheduleProvided] is set, and then [schedule] 0 makes the task run by hand only.
 */
@Serializable
data class AutomationEditRequest(
    val id: String,
    val title: String? = null,
    val prompt: String? = null,
    val scheduleProvided: Boolean = false,
    val schedule: Int? = null,
)
