/*
 * Serializable change request for namespace ns; ops default to empty and expectedRevision to null
 * when omitted.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingsMutateRequest(
    val ns: String,
    val ops: List<SettingsPathOp> = emptyList(),
    val expectedRevision: Long? = null,
)
