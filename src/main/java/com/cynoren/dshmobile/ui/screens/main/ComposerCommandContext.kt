/*
 * Adapts the composer and the store to the command UI's CommandContext, so a command can read or
 * rewrite the draft and send lines through the store.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.data.CommandOutcome
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.runCommand
import com.cynoren.dshmobile.ui.screens.main.commands.CommandContext

/** The command UI's view of the open session: [conversation] as it stands, the composer's draft, and the store to run lines. */
internal class ComposerCommandContext(
    private val store: SessionStore,
    private val composer: ComposerDraft,
    override val conversation: ConversationSnapshot,
) : CommandContext {
    /**
     * Writing the draft goes through setText, so references are kept or dropped, and then the
     * caret is put at the end.
     */
    override var draft: String
        get() = composer.text
        set(value) {
            composer.setText(value)
            composer.setSelection(value.length)
        }

    override suspend fun run(line: String): CommandOutcome = store.runCommand(line)
}
