/*
 * Declares the fields shared by every concrete session event, so callers can read type, seq, time
 * and the optional extras without matching on the subclass.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.json.JsonElement

/**
 * The fields every session event carries. Events are told apart by [type]; an event of a type
 * this client does not model is an [UnknownSessionEvent].
 */
sealed class SessionEvent {
    abstract val type: String
    abstract val seq: Int
    abstract val time: Long
    abstract val sourceEventSeqs: List<Int>?
    abstract val surfaceOp: JsonElement?
    abstract val ignorable: Boolean?
}
