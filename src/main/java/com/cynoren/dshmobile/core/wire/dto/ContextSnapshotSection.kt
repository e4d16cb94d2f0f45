/*
 * Serializable record holding one named block of text for kotlinx serialization.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContextSnapshotSection(
    val name: String,
    val text: String,
)
