/*
 * Serializable holder of two fields; an absent blank decodes as true, an absent lastPromptAt as
 * null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionListMetadataView(
    val blank: Boolean = true,
    val lastPromptAt: Long? = null,
)
