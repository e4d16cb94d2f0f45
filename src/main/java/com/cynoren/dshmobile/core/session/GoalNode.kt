/*
 * Chat node that pairs a sequence number with a raw JSON payload.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

data class GoalNode(
    override val seq: Long,
    val data: JsonElement,
) : ChatNode
