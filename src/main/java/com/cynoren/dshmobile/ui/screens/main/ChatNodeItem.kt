/*
 * Draws one transcript node, chosen by its type: a user prompt or the divider a rewind left, an
 * assistant message, or a centred one-line notice. Each row reads only its own node and the shared
 * ChatNodeContext, which carries the whole node list, the working directory and the thread's
 * callbacks. Rows pass their node's seq to those callbacks and never change the conversation
 * themselves. Per-row UI state, such as an open hold menu or an expanded reasoning panel, is keyed
 * by seq so it stays with its message when rows are added or reused.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.OtherNode
import com.cynoren.dshmobile.core.session.PlanModeNode
import com.cynoren.dshmobile.core.session.RetryNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import com.cynoren.dshmobile.ui.components.AttachmentImage
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.MarkdownText
import com.cynoren.dshmobile.ui.components.ThinkingPanel
import com.cynoren.dshmobile.ui.components.UserBubble
import com.cynoren.dshmobile.ui.components.holdable
import com.cynoren.dshmobile.ui.components.rememberCopier
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * One node of the transcript: a user prompt (or the divider a rewind left), an assistant message
 * with its reasoning, images and actions, or a one-line notice (plan mode, a retry, how a turn
 * ended, with the files the turn changed).
 */
@Composable
fun ChatNodeItem(node: ChatNode, context: ChatNodeContext) {
    // Node kinds not listed draw nothing, and so does an OtherNode of any type but TURN_END_TYPE.
    // A RetryNode shows the scheduled text only when its kind is exactly "scheduled"; every other
    // kind, unknown ones included, shows the retrying text.
    when (node) {
        is UserMessageNode -> if (isRewindMarker(node)) RewindDivider() else UserMessageItem(node, context)
        is AssistantMessageNode -> AssistantMessageItem(node, context)
        is PlanModeNode -> NoticeLine(stringResource(if (node.active) R.string.plan_mode_state_on else R.string.plan_mode_state_off))
        is RetryNode -> NoticeLine(stringResource(if (node.kind == "scheduled") R.string.chat_retry_scheduled else R.string.chat_retrying))
        is OtherNode -> if (node.type == TURN_END_TYPE) TurnEndItem(node, context)
        else -> Unit
    }
}

/**
 * Images come first and the text bubble last, all aligned to the end. Each image is capped at
 * 240dp wide and is given its stored width and height.
 */
@Composable
private fun UserMessageItem(node: UserMessageNode, context: ChatNodeContext) {
    val text = displayText(node)
    // Keyed by seq, so when this slot is reused for another prompt, held starts false again and a
    // menu opened on one prompt never shows on the next.
    var held by remember(node.seq) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        node.blocks.filterIsInstance<ContentBlock.Image>().forEach { image ->
            AttachmentImage(
                attachmentId = image.attachment.attachmentId,
                wantedWidth = image.attachment.width,
                wantedHeight = image.attachment.height,
                modifier = Modifier.widthIn(max = 240.dp),
                description = image.attachment.name,
            )
        }
        // A prompt with only images gets no bubble, so there is nothing to hold and no menu.
        if (text.isNotEmpty()) {
            UserBubble(text, Modifier.holdable(stringResource(R.string.hold_message_actions)) { held = true })
        }
    }
    if (held) {
        // The rewind action is bound here to this prompt's seq and preview, so the menu gets a
        // callback with no arguments. When context.onRewind is null, the menu's onRewind is null
        // too; onEditAsNew takes context.onEditPrompt unchanged.
        PromptHoldMenu(
            text = text,
            onEditAsNew = context.onEditPrompt,
            onDismiss = { held = false },
            onRewind = context.onRewind?.let { rewind -> { rewind(node.seq, node.previewText) } },
        )
    }
}

/**
 * Blocks are drawn in their stored order; kinds other than reasoning, text and image are skipped,
 * and so is blank text.
 */
@Composable
private fun AssistantMessageItem(node: AssistantMessageNode, context: ChatNodeContext) {
    val c = DsTheme.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        node.blocks.forEachIndexed { index, block ->
            when (block) {
                is ContentBlock.Reasoning -> {
                    // Keyed by seq and block index, so each reasoning block keeps its own flag: a
                    // message with seq 12 and reasoning at indexes 0 and 2 holds two separate
                    // flags. rememberSaveable also keeps the flag across activity recreation.
                    var expanded by rememberSaveable(node.seq, index) { mutableStateOf(false) }
                    // Still thinking while this reasoning is the newest block of a streaming message.
                    ThinkingPanel(
                        text = block.text,
                        active = node.streaming && index == node.blocks.lastIndex,
                        expanded = expanded,
                        onToggle = { expanded = !expanded },
                        content = { ReasoningContent(block.text, node.streaming) },
                    )
                }
                is ContentBlock.Text -> if (block.text.isNotBlank()) MarkdownText(block.text)
                is ContentBlock.Image -> AttachmentImage(
                    attachmentId = block.attachment.attachmentId,
                    wantedWidth = block.attachment.width,
                    wantedHeight = block.attachment.height,
                    description = block.attachment.name,
                )
                else -> Unit
            }
        }
        // A streaming reply with no text yet still shows that the model is at work.
        if (node.streaming && node.blocks.isEmpty()) {
            // There is nothing to expand yet, so the toggle does nothing.
            ThinkingPanel(text = "", active = true, expanded = false, onToggle = {})
        }
        // Copy and feedback act on a committed message only.
        if (!node.streaming && node.messageId != null && node.plainText.isNotBlank()) {
            // Copy sends plainText, the same text the guard above checked. Both feedback buttons
            // send only the node's seq; ChatScreenContent looks that seq up again among the
            // assistant nodes to find the message id.
            val copy = rememberCopier()
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsIconButton(Icons.Outlined.ContentCopy, stringResource(R.string.chat_copy_message), { copy(node.plainText) }, tint = c.labelTertiary, iconSize = 14.dp)
                DsIconButton(Icons.Outlined.ThumbUp, stringResource(R.string.chat_feedback_up), { context.onFeedback(node.seq, true) }, tint = c.labelTertiary, iconSize = 14.dp)
                DsIconButton(Icons.Outlined.ThumbDown, stringResource(R.string.chat_feedback_down), { context.onFeedback(node.seq, false) }, tint = c.labelTertiary, iconSize = 14.dp)
            }
        }
    }
}

/** How a turn ended when it did not simply complete, then the files it changed. */
@Composable
private fun TurnEndItem(node: OtherNode, context: ChatNodeContext) {
    // The reason notice, if any, comes first and the changed files below it. A reason not listed,
    // a normal completion included, adds no notice, and a null from changesTurn adds no files row,
    // so the item can end up empty.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (turnEndReason(node)) {
            "cancelled" -> NoticeLine(stringResource(R.string.chat_stopped))
            "aborted" -> NoticeLine(stringResource(R.string.chat_stopped_aborted))
            "max-tokens" -> NoticeLine(stringResource(R.string.chat_max_tokens))
            "error" -> NoticeLine(stringResource(R.string.chat_error_turn), error = true)
            else -> Unit
        }
        // The files row gets the whole node list from the context, not only this node, together
        // with cwd and the mention callback.
        changesTurn(node.data)?.let { turn -> ChangedFilesRow(context.nodes, turn, context.cwd, context.onMention) }
    }
}

/**
 * Two hairlines of equal weight split the width the label leaves, which keeps the label centred.
 */
@Composable
private fun RewindDivider() {
    val c = DsTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = DsSpacing.small), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(c.borderL2))
        Text(stringResource(R.string.rewind_marker), Modifier.padding(horizontal = DsSpacing.small), color = c.labelTertiary, style = DsType.caption11)
        Box(Modifier.weight(1f).height(1.dp).background(c.borderL2))
    }
}

/**
 * The error flag changes only the colour; the layout and style stay the same.
 */
@Composable
private fun NoticeLine(text: String, error: Boolean = false) {
    val c = DsTheme.colors
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        color = if (error) c.error else c.labelTertiary,
        style = DsType.caption11,
        textAlign = TextAlign.Center,
    )
}
