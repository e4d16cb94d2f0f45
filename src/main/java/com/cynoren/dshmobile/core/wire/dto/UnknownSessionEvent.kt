/*
 * SessionEvent subtype that keeps its raw JSON beside the type, seq and time fields.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.json.JsonElement

data class UnknownSessionEvent(
    override val type: String,
    override val seq: Int,
    override val time: Long,
    val raw: JsonElement,
    override val sourceEventSeqs: List<Int>? = null,
    override val surfaceOp: JsonElement? = null,
    override val ignorable: Boolean? = null,
) : SessionEvent()
