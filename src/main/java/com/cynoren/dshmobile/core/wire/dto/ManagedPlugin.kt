package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A loaded plugin module the user can switch on or off, unless a [readOnlyReason] says otherwise. */
@Serializable
data class ManagedPlugin(
    val entryId: String,
    val moduleName: String,
    val enabled: Boolean,
    val readOnlyReason: String? = null,
)
