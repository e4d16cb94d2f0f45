package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.RemoteUplinkWindow
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Queues terminal frames behind the server's advertised byte window, then releases
 * them oldest-first as acknowledgments close the window.
 *
 * Every entry keeps both the raw bytes of its input and its frame size; the frame
 * size includes the window's per-frame overhead.
 *
 * Acknowledgments are matched by exact sequence and must follow the last one in
 * order, so a stale, duplicate, or out-of-order acknowledgment is ignored rather than
 * retiring the wrong command's reserved bytes.
 *
 * Not thread-safe.
 */
class TerminalInputLedger(
    private val maxInputBytes: Int,
    private val maxBufferedBytes: Int?,
) {
    /** Server byte ceiling for frames still awaiting an acknowledgment. */
    var window: RemoteUplinkWindow? = null

    /**
     * Numbering starts at 1, which matches acknowledged + 1 for the first acknowledgment.
     */
    private var sequence = 0L
    private var acknowledged = 0L
    private var inputBytes = 0
    private var bufferedBytes = 0
    private var inFlightBytes = 0
    private val queued = ArrayDeque<Entry>()
    private val pending = LinkedHashMap<Long, Entry>()

    /** Frames released but not yet consumed by their acknowledgment. */
    val inFlight: Int get() = pending.size

    /** Frames admitted but still withheld. */
    val waiting: Int get() = queued.size

    /**
     * Admits a terminal write. Returns false when the input-byte cap, the window or the
     * buffer cap refuses it; a write that only has to wait for the byte window is
     * admitted and queued.
     */
    fun write(data: String): Boolean {
        // An empty write succeeds without queuing a frame or using a sequence number.
        if (data.isEmpty()) return true
        val dataBytes = data.toByteArray().size
        // The cap is in UTF-8 bytes, not characters, so "é" counts as 2.
        if (inputBytes + dataBytes > maxInputBytes) return false
        val command = command("write") {
            put("data", JsonPrimitive(data))
        }
        return admit(command, dataBytes)
    }

    /**
     * Resize adds no input bytes, so only the window and buffer caps can refuse it.
     */
    fun resize(cols: Int, rows: Int): Boolean = admit(command("resize") {
        put("cols", JsonPrimitive(cols))
        put("rows", JsonPrimitive(rows))
    }, 0)

    /**
     * Releases queued frames the acknowledged window can now carry, oldest first.
     * Stalls at the first one that does not fit rather than sending later frames ahead
     * of it, so delivery order is their admission order.
     */
    fun drain(): List<JsonObject> {
        val released = mutableListOf<JsonObject>()
        while (true) {
            val next = queued.firstOrNull() ?: break
            val maxBytes = window?.maxBytes
            // With no window advertised, every queued frame is released at once.
            if (maxBytes != null && inFlightBytes + next.frameBytes > maxBytes) break
            queued.removeFirst()
            pending[next.sequence] = next
            inFlightBytes += next.frameBytes
            released += next.command
        }
        return released
    }

    /**
     * Retires the in-flight frame with [ackSequence] and releases its byte reservations.
     * Only the sequence right after the last acknowledged one is accepted.
     */
    fun acknowledge(ackSequence: Long): Boolean {
        val retired = pending[ackSequence]
        // Both checks run before any state changes, so a rejected acknowledgment leaves every
        // counter untouched.
        if (ackSequence != acknowledged + 1 || retired == null) return false
        acknowledged = ackSequence
        pending.remove(ackSequence)
        inputBytes -= retired.inputBytes
        // bufferedBytes covers queued and in-flight frames alike, so it only drops here, once a
        // frame is acknowledged.
        bufferedBytes -= retired.frameBytes
        inFlightBytes -= retired.frameBytes
        return true
    }

    private fun command(type: String, fill: MutableMap<String, JsonElement>.() -> Unit): JsonObject {
        // The frame already carries sequence + 1, the number admit will assign. A refused command
        // leaves sequence unchanged, so the next command reuses that number.
        val map = linkedMapOf<String, JsonElement>(
            "type" to JsonPrimitive(type),
            "sequence" to JsonPrimitive(sequence + 1),
        )
        map.fill()
        return JsonObject(map)
    }

    private fun admit(command: JsonObject, rawBytes: Int): Boolean {
        // Counts the serialized JSON plus the window's overhead: a 40-byte object with an overhead
        // of 8 reserves 48 bytes.
        val frameBytes = command.toString().toByteArray().size + (window?.frameOverheadBytes ?: 0)
        // A frame larger than the whole window could never be released.
        window?.maxBytes?.takeIf { frameBytes > it }?.let { return false }
        if (maxBufferedBytes != null && bufferedBytes + frameBytes > maxBufferedBytes) return false
        // Incremented only after both caps pass, so it stays equal to the number already written
        // into the command.
        sequence++
        queued.addLast(Entry(sequence, command, rawBytes, frameBytes))
        inputBytes += rawBytes
        bufferedBytes += frameBytes
        return true
    }

    private class Entry(val sequence: Long, val command: JsonObject, val inputBytes: Int, val frameBytes: Int)
}
