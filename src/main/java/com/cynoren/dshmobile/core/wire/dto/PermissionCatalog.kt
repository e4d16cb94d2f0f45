package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 *  Catalog of permission preset options.
 */
@Serializable
data class PermissionCatalog(
    val options: List<PresetOption> = emptyList(),
)
