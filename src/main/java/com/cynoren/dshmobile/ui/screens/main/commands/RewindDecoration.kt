/*
 * Builds the `/rewind` flow as a chain of select steps. The options lambda reads the current
 * conversation each time the popup opens, `onSelect` hands the picked prompt to `modeStep`, and
 * choosing a mode calls `rewind`, which runs the command through the context. A successful run
 * returns another step, and any other outcome is raised as `CommandUiException` for the popup to
 * show.
 */
package com.cynoren.dshmobile.ui.screens.main.commands

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.data.CommandOutcome

/**
 * `/rewind`: pick one of the session's prompts (newest first), then whether to rewind the chat only
 * or the chat and the files; the session then runs `/rewind <seq> <chat|both>`. Offered only while
 * the agent is idle and the host lists the command.
 */
object RewindDecoration : CommandDecoration {
    override val names: Set<String> = setOf("rewind")

    /**
     * Each option's id is the node's `seq` as a string, and `rewind` splices it into the command
     * unchanged. `asReversed` flips the node order without copying it. A prompt whose preview is
     * blank still gets a row, using the no-text label.
     */
    override val ui: CommandUiSpec = CommandUiSpec.PopupSelect(
        options = { context ->
            context.conversation.nodes
                .filterIsInstance<UserMessageNode>()
                .filterNot { it.isInjectedContext }
                .asReversed()
                .map { node -> SelectOption(node.seq.toString(), node.previewText.takeIf { it.isNotBlank() }?.ui() ?: res(R.string.rewind_no_text)) }
        },
        onSelect = { target, context -> modeStep(target, context) },
        empty = res(R.string.rewind_no_candidates),
    )

    private fun modeStep(target: SelectOption, context: CommandContext): SelectStep =
        SelectStep(
            title = res(R.string.rewind_to),
            options = listOf(
                SelectOption("chat", res(R.string.rewind_mode_chat), res(R.string.rewind_mode_chat_hint)),
                SelectOption("both", res(R.string.rewind_mode_both), res(R.string.rewind_mode_both_hint)),
            ),
            onSelect = { mode -> rewind(target, mode, context) },
        )

    /**
     * On `Done`, the result step shows the host's message, if any, and selecting it reopens
     * `modeStep` for the same prompt. `Unsent` gets the same generic text as a `Failed` that has
     * no message.
     */
    private suspend fun rewind(target: SelectOption, mode: SelectOption, context: CommandContext): SelectStep =
        when (val outcome = context.run("/rewind ${target.id} ${mode.id}")) {
            is CommandOutcome.Done -> SelectStep(
                title = res(R.string.rewind_marker),
                note = outcome.message?.ui(),
                onSelect = { modeStep(target, context) },
            )
            is CommandOutcome.Failed -> throw CommandUiException(outcome.message?.ui() ?: res(R.string.err_command_failed))
            is CommandOutcome.Unknown -> throw CommandUiException(res(R.string.err_command_unknown))
            CommandOutcome.Unsent -> throw CommandUiException(res(R.string.err_command_failed))
        }

    /**
     * Only the running flag is checked here; whether the host lists the command is decided
     * separately by `recognizes`.
     */
    override fun available(conversation: ConversationSnapshot): Boolean = !conversation.running

    /**
     * This is an exact, case-sensitive match against `names`, so only a descriptor named "rewind"
     * counts.
     */
    override fun recognizes(catalog: List<CommandDescriptor>): Boolean = catalog.any { it.name in names }
}
