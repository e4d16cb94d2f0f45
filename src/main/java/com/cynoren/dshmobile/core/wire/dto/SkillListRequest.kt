/*
 * Carries only a session ID, serialized under the key sessionId.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SkillListRequest(@SerialName("sessionId") val sessionId: String)
