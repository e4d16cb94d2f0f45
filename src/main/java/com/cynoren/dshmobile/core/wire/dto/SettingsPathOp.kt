/*
 * Models settings edits as JSON path operations, tagged by an "op" field of "set" or "unset"; only
 * Set carries a value.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

@Serializable
@JsonClassDiscriminator("op")
sealed class SettingsPathOp {
    @Serializable @SerialName("set")
    data class Set(val path: List<String>, val value: JsonElement) : SettingsPathOp()

    @Serializable @SerialName("unset")
    data class Unset(val path: List<String>) : SettingsPathOp()
}
