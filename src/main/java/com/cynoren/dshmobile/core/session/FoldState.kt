/*
 * Folds session events, in seq order, into chat nodes and turn flags. Stored events go to apply
 * and live-stream events to applyTransient; both add to one shared nodes list and to the blank and
 * running flags, which snapshot then copies out. nodeOf picks a node by event type and decodes its
 * data, and any throw falls back to an OtherNode, so each stored event adds exactly one node.
 * streamedBlocks rebuilds text and reasoning blocks for a live attempt.
 */
package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.AssistantAttemptData
import com.cynoren.dshmobile.core.wire.dto.AssistantMessageData
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import com.cynoren.dshmobile.core.wire.dto.MessageData
import com.cynoren.dshmobile.core.wire.dto.PlanModeData
import com.cynoren.dshmobile.core.wire.dto.StreamChunk
import com.cynoren.dshmobile.core.wire.dto.StreamChunkSerializer
import com.cynoren.dshmobile.core.wire.dto.ToolCallData
import com.cynoren.dshmobile.core.wire.dto.ToolResultData
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Event types the fold turns into their own nodes or state. */
internal const val USER_MESSAGE_EVENT = "user/message"
internal const val ASSISTANT_MESSAGE_EVENT = "assistant/message"
internal const val ASSISTANT_ATTEMPT_EVENT = "assistant/attempt"
internal const val TOOL_CALL_EVENT = "tool/call"
internal const val TOOL_RESULT_EVENT = "tool/result"
internal const val DEVELOPER_MESSAGE_EVENT = "developer/message"
internal const val PLAN_MODE_EVENT = "plan/mode"
internal const val TURN_START_EVENT = "turn/start"
internal const val TURN_END_EVENT = "turn/end"
/**
 * These are matched with startsWith after the exact types, so every type under a prefix folds
 * alike.
 */
private const val GOAL_EVENT_PREFIX = "goal/"
private const val RETRY_EVENT_PREFIX = "retry/"

/** The user-message placement of a message injected as context rather than sent as a prompt. */
private const val CONTEXT_PLACEMENT = "context"

/**
 * The mutable state of one fold: events are applied in seq order and [snapshot] reads the result.
 *
 * Each event becomes at most one node; an event whose data does not have the expected shape, and
 * every event type without a node of its own, becomes an [OtherNode]. A turn start sets [running]
 * and its end clears it; the first message clears [blank].
 */
class FoldState(private val sessionId: String) {
    /**
     * Only ever cleared, by a user or assistant message event, even one whose node fails to
     * decode.
     */
    var blank: Boolean = true
    val nodes: MutableList<ChatNode> = mutableListOf()
    var running: Boolean = false
    /**
     * Nothing in the fold sets this; snapshot copies whatever a caller assigned.
     */
    var hasMore: Boolean = false

    /** Folds one stored event. */
    fun apply(e: SessionEventEnvelope) {
        when (e.type) {
            TURN_START_EVENT -> running = true
            TURN_END_EVENT -> running = false
            USER_MESSAGE_EVENT, ASSISTANT_MESSAGE_EVENT -> blank = false
        }
        // Null from a failed decode, cast or key lookup, or from a type without its own node,
        // becomes an OtherNode with the raw type and data.
        nodes += runCatching { nodeOf(e) }.getOrNull() ?: OtherNode(e.seq, e.type, e.data)
    }

    /**
     * Folds an event of the live stream: an assistant attempt becomes a streaming assistant message;
     * any other transient event folds as a stored one would.
     */
    fun applyTransient(e: SessionEventEnvelope) {
        // Events other than attempts also update running and blank through apply.
        if (e.type != ASSISTANT_ATTEMPT_EVENT) return apply(e)
        // An attempt whose data does not decode adds no node, unlike a stored event.
        val attempt = runCatching { decodeFromJsonElement(AssistantAttemptData.serializer(), e.data) }.getOrNull() ?: return
        nodes += AssistantMessageNode(e.seq, attempt.turn, attempt.step, null, streamedBlocks(attempt.stream), streaming = true)
    }

    /**
     * toList copies the nodes, so later applies leave a returned snapshot unchanged; the journal,
     * surface and control fields keep their defaults.
     */
    fun snapshot(): ConversationSnapshot =
        ConversationSnapshot(sessionId = sessionId, nodes = nodes.toList(), running = running, hasMore = hasMore, blank = blank)

    private fun nodeOf(e: SessionEventEnvelope): ChatNode? {
        val data = e.data
        return when {
            // previewText joins text blocks with one newline, where plainText uses a blank line; a
            // missing message key or non-object data ends as an OtherNode.
            e.type == USER_MESSAGE_EVENT -> {
                val obj = data as JsonObject
                val message = decodeFromJsonElement(MessageData.serializer(), obj.getValue("message"))
                UserMessageNode(
                    seq = e.seq,
                    blocks = message.content,
                    previewText = message.content.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text },
                    isInjectedContext = obj.string("placement") == CONTEXT_PLACEMENT,
                    sourceKind = e.sourceKindOf(),
                )
            }
            e.type == ASSISTANT_MESSAGE_EVENT -> {
                val d = decodeFromJsonElement(AssistantMessageData.serializer(), data)
                AssistantMessageNode(e.seq, d.turn, d.step, d.message.id, d.message.content, streaming = false)
            }
            e.type == TOOL_CALL_EVENT -> {
                val d = decodeFromJsonElement(ToolCallData.serializer(), data)
                ToolCallNode(e.seq, d.turn, d.step, d.callId, d.name, d.arguments)
            }
            // A missing toolCallId gives an empty callId, missing content gives an empty array,
            // and any non-null error marks the result as an error.
            e.type == TOOL_RESULT_EVENT -> {
                val d = decodeFromJsonElement(ToolResultData.serializer(), data)
                // The content is kept as sent, so blocks this client does not model still show.
                val content = ((data as JsonObject)["message"] as? JsonObject)?.get("content") ?: JsonArray(emptyList())
                ToolResultNode(e.seq, d.turn, d.message.toolCallId.orEmpty(), content, d.meta, isError = d.error != null)
            }
            e.type == DEVELOPER_MESSAGE_EVENT -> {
                val obj = data as JsonObject
                DeveloperMessageNode(e.seq, obj.strings("addedTools"), obj.strings("removedTools"), e.sourceKindOf(), data)
            }
            e.type == PLAN_MODE_EVENT -> PlanModeNode(e.seq, decodeFromJsonElement(PlanModeData.serializer(), data).active)
            e.type.startsWith(GOAL_EVENT_PREFIX) -> GoalNode(e.seq, data)
            // A retry keeps the type after its prefix: retry/abc gives abc.
            e.type.startsWith(RETRY_EVENT_PREFIX) -> RetryNode(e.seq, e.type.removePrefix(RETRY_EVENT_PREFIX), data)
            else -> null
        }
    }
}

/** Joins the streamed deltas into blocks: consecutive deltas of one kind make one block. */
private fun streamedBlocks(stream: JsonElement): List<ContentBlock> {
    val blocks = mutableListOf<ContentBlock>()
    for (raw in stream as? JsonArray ?: return blocks) {
        // An undecodable chunk is skipped without changing last, so text a, an unreadable chunk,
        // then text b make one Text(ab).
        val chunk = runCatching { decodeFromJsonElement(StreamChunkSerializer, raw) }.getOrNull()
        val last = blocks.lastOrNull()
        // A new block starts only when the kind changes: text Hel, reasoning r, text lo give three
        // blocks.
        when (chunk) {
            is StreamChunk.TextDelta ->
                if (last is ContentBlock.Text) blocks[blocks.lastIndex] = ContentBlock.Text(last.text + chunk.text)
                else blocks += ContentBlock.Text(chunk.text)
            is StreamChunk.ReasoningDelta ->
                if (last is ContentBlock.Reasoning) blocks[blocks.lastIndex] = ContentBlock.Reasoning(last.text + chunk.text)
                else blocks += ContentBlock.Reasoning(chunk.text)
            // Chunks this client does not model add nothing to the streamed text.
            else -> Unit
        }
    }
    return blocks
}

/**
 * Null for an absent key, a nested object or array, or JSON null.
 */
private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

/**
 * An absent or non-array key gives an empty list; nested values and nulls are dropped.
 */
private fun JsonObject.strings(key: String): List<String> =
    (get(key) as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
