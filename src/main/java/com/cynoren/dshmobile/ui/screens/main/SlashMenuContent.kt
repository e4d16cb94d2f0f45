package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.SkillEntry
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import com.cynoren.dshmobile.ui.screens.main.commands.SlashMenu
import com.cynoren.dshmobile.ui.screens.main.commands.SlashQuery
import com.cynoren.dshmobile.ui.screens.main.commands.SlashRow
import kotlinx.coroutines.CoroutineScope

/** The body of the slash menu shown for a [SlashQuery]. */
internal class SlashMenuContent(
    private val commandsAvailable: State<Boolean>,
    private val commands: State<List<CommandDescriptor>>,
    private val skills: State<List<SkillEntry>>,
    private val composer: ComposerDraft,
    private val draft: ComposerDraft,
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val toast: Pair<State<String?>, (String?) -> Unit>,
    private val context: Context,
    private val store: SessionStore,
    private val sentTick: MutableIntState,
    private val scope: CoroutineScope,
    private val conversation: State<ConversationSnapshot?>,
    private val popup: MutableState<Pair<String, CommandUiSpec.PopupSelect>?>,
    private val mode: ComposerDraft,
    private val unknownCommand: String,
    private val commandFailed: String,
    private val imageLimits: State<ImageLimitsView?>,
) {
    /**
     * Renders the [SlashMenu] with the built-in commands (only while they are available) and the
     * skills. Picking a command that takes no input sends its line straight away; any other row
     * puts its prefix into the draft and moves the cursor to the end.
     */
    @Composable
    operator fun invoke(slash: SlashQuery) {
        // Built-in commands are only offered while they are available.
        val builtIns = if (commandsAvailable.value) commands.value else emptyList()
        // Skills are listed even when the built-in commands are hidden.
        val skillEntries = skills.value
        SlashMenu(
            query = slash,
            commands = builtIns,
            skills = skillEntries,
            onPick = { row ->
                when (row) {
                    // A command with no input sends its line as-is; otherwise its prefix starts the draft.
                    is SlashRow.Command ->
                        if (row.descriptor.input == null) {
                            // Clearing the draft drops the typed slash query. The command line
                            // goes to send directly, so the draft is not read for it.
                            draft.setText("")
                            send(
                                composer, attachments, toast, context, store, draft,
                                sentTick, scope, commands, conversation, popup, mode,
                                unknownCommand, commandFailed, imageLimits, row.descriptor.line,
                            )
                        } else {
                            // setText must come before setSelection, because the cursor position
                            // is read from the new draft length.
                            draft.setText(row.descriptor.draftPrefix)
                            composer.setSelection(draft.text.length)
                        }
                    is SlashRow.Skill -> {
                        // The trailing space leaves the cursor ready for arguments. For a skill
                        // named "review" the draft becomes "/review " and the cursor lands at 8.
                        draft.setText("/${row.entry.name} ")
                        composer.setSelection(draft.text.length)
                    }
                }
            },
        )
    }
}
