/*
 * Holds one skill's data for kotlinx.serialization; a missing whenToUse decodes as null, but a
 * missing modelInvocable fails decoding.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SkillEntry(
    @SerialName("name")
    val name: String,
    @SerialName("description")
    val description: String,
    @SerialName("whenToUse")
    val whenToUse: String? = null,
    @SerialName("modelInvocable")
    val modelInvocable: Boolean,
)
