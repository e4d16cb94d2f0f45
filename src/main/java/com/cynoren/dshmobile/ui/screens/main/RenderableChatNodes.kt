/*
 * Decides which chat nodes the transcript shows. renderableChatNodes filters the list node by
 * node. Turn-end events go through turnEndShows, which reads the reason with turnEndReason and the
 * turn with changesTurn. ptcParentCallId reads the call id from an event's JSON data.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.DeveloperMessageNode
import com.cynoren.dshmobile.core.session.OtherNode
import com.cynoren.dshmobile.core.session.PlanModeNode
import com.cynoren.dshmobile.core.session.RetryNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The event that ends a turn; its node carries the turn and the reason it ended. */
internal const val TURN_END_TYPE = "turn/end"

/**
 * The nodes the transcript draws, in order. Tool results are drawn with their calls, and events
 * tied to a call ([ptcParentCallId]) under it. The live assistant stream and retry notices belong
 * to the running turn, so they are left out once no turn is [running]; a committed assistant
 * message with nothing to show is left out too. A turn end is kept when the turn did not simply
 * complete or changed files; goal events and the other bookkeeping events are not drawn.
 */
fun renderableChatNodes(nodes: List<ChatNode>, running: Boolean): List<ChatNode> = nodes.filter { node ->
    when (node) {
        is UserMessageNode, is ToolCallNode, is DeveloperMessageNode, is PlanModeNode -> true
        is AssistantMessageNode -> if (node.streaming) running else node.blocks.any(::hasContent)
        is RetryNode -> running
        is OtherNode -> node.type == TURN_END_TYPE && ptcParentCallId(node) == null && turnEndShows(node, nodes)
        else -> false
    }
}

/**
 * Text and reasoning made only of whitespace count as empty; any other block kind counts as
 * content.
 */
private fun hasContent(block: ContentBlock): Boolean = when (block) {
    is ContentBlock.Text -> block.text.isNotBlank()
    is ContentBlock.Reasoning -> block.text.isNotBlank()
    else -> true
}

/**
 * Any reason other than "completed" shows the turn end. A completed turn, or one without a reason,
 * shows only when its data names a turn for which changedFiles finds files in the transcript. When
 * changesTurn finds no turn, nothing is shown.
 */
private fun turnEndShows(node: OtherNode, nodes: List<ChatNode>): Boolean {
    val reason = turnEndReason(node)
    if (reason != null && reason != "completed") return true
    val turn = changesTurn(node.data) ?: return false
    return changedFiles(nodes, turn).isNotEmpty()
}

/** The `reason` a turn-end node gives, or null. */
internal fun turnEndReason(node: OtherNode): String? =
    ((node.data as? JsonObject)?.get("reason") as? JsonPrimitive)?.contentOrNull

/** The id of the tool call an event belongs to (its `callId` or `parentCallId`), or null. */
internal fun ptcParentCallId(node: OtherNode): String? {
    // Data that is not an object, or a field that is not a primitive or is JSON null, gives null.
    val data = node.data as? JsonObject ?: return null
    // parentCallId is checked first, so an event carrying both ids is placed under its parent
    // call.
    return listOf("parentCallId", "callId").firstNotNullOfOrNull { (data[it] as? JsonPrimitive)?.contentOrNull }
}
