/*
 * Serializable list of pinned session ids; a missing field decodes as an empty list.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspacePinValue(val pinnedSessionIds: List<String> = emptyList())
