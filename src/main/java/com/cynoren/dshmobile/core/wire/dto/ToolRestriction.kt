/*
 * Serializable allow and deny lists of names, each decoded as null when the field is absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolRestriction(
  val allow: List<String>? = null,
  val deny: List<String>? = null,
)
