/*
 * Describes one settings edit as JSON whose "op" field, "set" or "unset", chooses between writing
 * a value at a key path and removing that path.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

@Serializable
@JsonClassDiscriminator("op")
sealed class SettingsPathOpView {
    @Serializable
    @SerialName("set")
    data class Set(
        val path: List<String>,
        val value: JsonElement,
    ) : SettingsPathOpView()

    @Serializable
    @SerialName("unset")
    data class Unset(
        val path: List<String>,
    ) : SettingsPathOpView()
}
