package com.cynoren.dshmobile.ui.screens.main.commands

import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.data.CommandOutcome

/**
 * The slice of the main screen a command UI callback gets.
 */
interface CommandContext {
    /**
     * Declared val, so a callback can read the conversation but cannot replace it, unlike draft.
     */
    val conversation: ConversationSnapshot

    /** The composer draft (e.g. prefilled with the command on pick). */
    var draft: String

    /** Submit one line as though the user typed it and pressed Enter,
     *  returning the outcome so a callback can branch on it. */
    suspend fun run(line: String): CommandOutcome
}
