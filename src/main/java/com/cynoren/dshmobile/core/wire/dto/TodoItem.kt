/*
 * Serializable to-do entry pairing free-text content with an unconstrained status string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable data class TodoItem(val content: String, val status: String)
