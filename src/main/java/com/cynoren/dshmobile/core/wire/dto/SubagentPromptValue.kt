/*
 * Carries a single message id string, serialized and deserialized with kotlinx.serialization.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubagentPromptValue(val messageId: String)
