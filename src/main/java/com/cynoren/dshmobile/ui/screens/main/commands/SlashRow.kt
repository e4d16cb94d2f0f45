/*
 * Wraps either a command descriptor or a skill entry behind one name and description, so the slash
 * menu can list both kinds of row alike.
 */
package com.cynoren.dshmobile.ui.screens.main.commands

import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.SkillEntry

/** One row of the slash menu — a command or a skill. */
internal sealed interface SlashRow {
    val name: String
    val description: String

    /**
     * Equality and hashing follow only the wrapped descriptor, since a data class compares just
     * its constructor properties.
     */
    data class Command(val descriptor: CommandDescriptor) : SlashRow {
        override val name: String get() = descriptor.name
        override val description: String get() = descriptor.description
    }
    data class Skill(val entry: SkillEntry) : SlashRow {
        override val name: String get() = entry.name
        override val description: String get() = entry.description
    }
}
