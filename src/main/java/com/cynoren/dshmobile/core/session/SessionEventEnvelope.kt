/*
 * Carries the raw events the fold reads and works out which of them form the model's surface.
 * effectiveSurfaceEvents walks the events in the given order and uses replacesSurface, through
 * isSurfaceReplacement, to find events that drop earlier ones.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The surfaceOp kind of an event that takes the place of earlier events on the surface. */
private const val SURFACE_REPLACE = "replace"

/**
 * One event of a session's log as the fold reads it: its [seq], [type] and raw [data].
 *
 * [surfaceOp] tells how the event changes the surface (the conversation the model sees): absent, it
 * is appended; `{"kind":"replace"}` makes it take the place of the events listed in
 * [sourceEventSeqs], as a compaction summary or a rewind does.
 */
data class SessionEventEnvelope(
    val seq: Long,
    val type: String,
    val data: JsonElement,
    val time: Long = 0L,
    val surfaceOp: JsonElement? = null,
    val sourceEventSeqs: List<Long> = emptyList(),
) {
    val isSurfaceReplacement: Boolean get() = replacesSurface(surfaceOp)
}

/** True when [surfaceOp] makes its event replace earlier surface events. */
internal fun replacesSurface(surfaceOp: JsonElement?): Boolean =
    (surfaceOp as? JsonObject)?.get("kind")?.jsonPrimitive?.contentOrNull == SURFACE_REPLACE

/**
 * The events that make up the surface after [events], in order: each replacement event removes the
 * events it names and takes their place at the end.
 */
fun effectiveSurfaceEvents(events: List<SessionEventEnvelope>): List<SessionEventEnvelope> {
    val surface = ArrayList<SessionEventEnvelope>(events.size)
    for (event in events) {
        if (event.isSurfaceReplacement) {
            // Seqs named here but not on the surface are ignored, and the replacing event is
            // appended even when it names none. Example: seqs 1, 2 and 3, then 4 replacing [1, 2],
            // leave [3, 4].
            val replaced = event.sourceEventSeqs.toHashSet()
            surface.removeAll { it.seq in replaced }
        }
        surface.add(event)
    }
    return surface
}
