package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty, so a refusal missing either key still decodes.
 */
@Serializable
private data class RelayRefusal(val error: String = "", val message: String = "")
