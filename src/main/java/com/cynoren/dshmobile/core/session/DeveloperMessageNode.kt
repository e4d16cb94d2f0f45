/*
 * Holds a chat node with added and removed tool names, an optional source kind and raw JSON data.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

data class DeveloperMessageNode(
    override val seq: Long,
    val addedTools: List<String>,
    val removedTools: List<String>,
    val sourceKind: String?,
    val data: JsonElement,
) : ChatNode
