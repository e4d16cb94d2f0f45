/*
 * Serializable reply to a queue update; when the decoded input has no accepted field, it is true.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionUpdateQueueValue(val accepted: Boolean = true)
