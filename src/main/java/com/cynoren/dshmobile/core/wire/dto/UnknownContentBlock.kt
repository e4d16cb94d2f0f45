/*
 * ContentBlock subtype pairing a type string with untyped raw JSON.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.json.JsonElement

data class UnknownContentBlock(
    val type: String,
    val raw: JsonElement,
) : ContentBlock()
