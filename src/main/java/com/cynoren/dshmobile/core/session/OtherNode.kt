/*
 * Generic chat node holding a type string alongside raw JSON data.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

data class OtherNode(
    override val seq: Long,
    val type: String,
    val data: JsonElement,
) : ChatNode
