/*
 * Serializable wire record of a call, its turn and step position, name and arguments kept as one
 * string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallData(
  val turn: Int,
  val step: Int,
  val callId: String,
  val name: String,
  val arguments: String,
)
