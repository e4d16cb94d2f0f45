/*
 * The composer's send path. It returns early when no session is open, a send is in flight, uploads
 * are unfinished or the draft is empty. It then gives a decorated slash command its own UI,
 * rejects attachments a known command can't take, and otherwise builds prompt parts and calls
 * store.prompt in a coroutine. composer.submitting blocks a second send until the reply.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.PromptContentPart
import com.cynoren.dshmobile.data.CommandOutcome
import com.cynoren.dshmobile.data.PROMPT_QUEUE
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.prompt
import com.cynoren.dshmobile.ui.screens.main.commands.CommandDecorations
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends [text] with the draft's [attachments] to the open session, in [delivery] ("steer" or
 * "queue"; empty means queue: a new turn when the agent is idle). A slash command the UI decorates
 * opens its popup or runs instead. Files still uploading hold the send back. On success the draft
 * and its attachments are emptied and [sentTick] counts up; otherwise the draft stays and the
 * toast tells why.
 */
internal fun send(
    composer: ComposerDraft,
    attachments: SnapshotStateList<PendingAttachment>,
    toast: Pair<State<String?>, (String?) -> Unit>,
    context: Context,
    store: SessionStore,
    draft: ComposerDraft,
    sentTick: MutableIntState,
    scope: CoroutineScope,
    commands: State<List<CommandDescriptor>>,
    conversation: State<ConversationSnapshot?>,
    popup: MutableState<Pair<String, CommandUiSpec.PopupSelect>?>,
    mode: ComposerDraft,
    unknownCommand: String,
    commandFailed: String,
    imageLimits: State<ImageLimitsView?>,
    text: String,
    delivery: String = "",
) {
    val sessionId = store.currentSessionId.value ?: return
    if (composer.submitting) return
    val line = text.trim()
    val files = attachments.filterIsInstance<PendingAttachment.File>()
    // Checked before the empty test, so a draft holding only an uploading file still gets the
    // toast.
    if (files.any { it.state !is FileUploadState.Ready }) {
        toast.second(context.getString(R.string.chat_attachment_still_uploading))
        return
    }
    val images = attachments.filterIsInstance<PendingAttachment.Image>()
    // Text is trimmed first, so a draft of only spaces and no attachments sends nothing.
    if (line.isEmpty() && attachments.isEmpty()) return
    // "/name args": a decorated command the session offers opens its own UI instead of being sent.
    val name = line.takeIf { it.startsWith("/") }?.drop(1)?.substringBefore(' ')?.substringBefore('\n')
    val snapshot = conversation.value
    val decoration = name?.let(CommandDecorations::forName)
        ?.takeIf { it.recognizes(commands.value) && snapshot != null && it.available(snapshot) }
    // Only a command the session lists and the snapshot allows is decorated; the text is cleared,
    // but the attachments stay in the draft.
    if (decoration != null && name != null && snapshot != null) {
        draft.setText("")
        when (val ui = decoration.ui) {
            is CommandUiSpec.PopupSelect -> popup.value = name to ui
            is CommandUiSpec.Action -> scope.launch { ui.run(ComposerCommandContext(store, mode, snapshot)) }
        }
        return
    }
    // A known command without attachment input can't take the pictures or files of the draft.
    val descriptor = commands.value.firstOrNull { it.name == name }
    // A line without a listed command name, such as plain text, skips this check.
    if (descriptor != null && attachments.isNotEmpty() && descriptor.input?.attachments != true) {
        toast.second(context.getString(R.string.err_command_no_images))
        return
    }
    val content = buildList {
        if (line.isNotEmpty()) add(PromptContentPart.Text(line))
        images.forEach { add(PromptContentPart.Image(it.mediaType, it.dataBase64, it.name)) }
        // The cast holds because every file was checked Ready above; parts go in order of text,
        // images, then files.
        files.forEach { add(PromptContentPart.File((it.state as FileUploadState.Ready).receiptId)) }
    }
    // Set before the launch, so a second tap during the network call stops at the submitting
    // check.
    composer.submitting = true
    scope.launch {
        try {
            val outcome = store.prompt(sessionId, content, delivery.ifEmpty { PROMPT_QUEUE })
            if (outcome is CommandOutcome.Done) {
                draft.setText("")
                composer.references.clear()
                attachments.clear()
                sentTick.intValue += 1
            }
            // Every outcome is reported, so a Done that carries a host message also toasts it.
            report(toast, unknownCommand, commandFailed, outcome)
        } finally {
            // finally clears the flag even on cancellation or an exception from prompt, so the
            // composer is not left locked.
            composer.submitting = false
        }
    }
}
