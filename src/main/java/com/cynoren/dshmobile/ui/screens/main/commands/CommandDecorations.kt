package com.cynoren.dshmobile.ui.screens.main.commands

/**
 * The decorations known to the mobile UI.
 *
 * [forName] returns the decoration that presents a given entry name,
 * or null when none does.
 */
object CommandDecorations {
    val all: List<CommandDecoration> = listOf(
        RewindDecoration,
    )

    /**
     * A name claimed twice resolves to the earlier entry in all; unclaimed names give null.
     */
    fun forName(name: String): CommandDecoration? =
        all.firstOrNull { name in it.names }
}
