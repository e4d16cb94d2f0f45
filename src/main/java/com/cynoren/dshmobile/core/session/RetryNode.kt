/*
 * Chat node with a sequence number, a kind label and a raw JSON payload.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

data class RetryNode(override val seq: Long, val kind: String, val data: JsonElement) : ChatNode
