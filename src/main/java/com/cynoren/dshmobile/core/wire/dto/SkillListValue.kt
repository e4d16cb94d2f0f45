/*
 * Wraps SkillEntry items; a missing skills key decodes as an empty list.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SkillListValue(
    @SerialName("skills")
    val skills: List<SkillEntry> = emptyList(),
)
