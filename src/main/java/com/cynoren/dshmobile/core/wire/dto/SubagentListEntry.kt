/*
 * Types a session's subagents by kind, so callers can tell which children can be opened or
 * prompted again. The kind is a constructor property with a default for each class, so entries
 * built in code carry their tag without passing it.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * A subagent of a session, told apart by its `kind`: a one-shot child, a child that can be prompted
 * again, or an external one this client can list but not open. An entry of another kind is kept as
 * an [UnknownSubagentListEntry].
 */
@Serializable(with = SubagentListEntrySerializer::class)
sealed class SubagentListEntry {
    /**
     * Unlike StreamChunk's type, this tag is a real property, so each subclass's own serializer
     * reads it as one of its fields.
     */
    abstract val kind: String

    @Serializable
    data class ChildOneShot(
        override val kind: String = "child-one-shot",
        val childSessionId: String,
        val label: String? = null,
        val running: Boolean = false,
    ) : SubagentListEntry()

    @Serializable
    data class ChildContinuable(
        override val kind: String = "child-continuable",
        val childSessionId: String,
        val label: String? = null,
        val running: Boolean = false,
    ) : SubagentListEntry()

    @Serializable
    data class ChildExternal(
        override val kind: String = "child-external",
        val childSessionId: String,
        val label: String? = null,
        val running: Boolean = false,
    ) : SubagentListEntry()
}
