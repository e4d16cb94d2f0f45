package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Result of opening a settings document, carrying only the `{opened}` flag.
 */
@Serializable
public data class SettingsOpenDocumentValue(
    public val opened: Boolean = true,
)
