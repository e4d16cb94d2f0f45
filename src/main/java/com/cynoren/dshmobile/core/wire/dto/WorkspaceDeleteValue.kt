/*
 * Serializable delete result; deleted falls back to true when input omits it.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceDeleteValue(val deleted: Boolean = true)
