/*
 * Serializable pair of a name and an error code string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolErrorRef(
  val name: String,
  val code: String,
)
