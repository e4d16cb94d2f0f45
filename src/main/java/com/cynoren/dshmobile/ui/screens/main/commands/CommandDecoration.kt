package com.cynoren.dshmobile.ui.screens.main.commands

import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor

/**
 * One decoration may cover several entry names, all sharing the single ui spec below.
 */
interface CommandDecoration {
    /** Entry names this decoration presents. */
    val names: Set<String>

    val ui: CommandUiSpec

    /** Extra availability constraint for the given conversation. */
    fun available(conversation: ConversationSnapshot): Boolean

    /** True when this decoration's recognition gate opens against a
     *  live catalog. */
    fun recognizes(catalog: List<CommandDescriptor>): Boolean
}
