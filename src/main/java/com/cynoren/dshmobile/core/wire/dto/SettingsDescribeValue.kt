/*
 * Serializable settings description; namespaces default to an empty list when the field is absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingsDescribeValue(
    val writable: Boolean,
    val hasDocument: Boolean,
    val namespaces: List<SettingsNamespaceView> = emptyList(),
)
