package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Frame of the workspace follow stream. Decoding picks the subtype by [type]
 * through [WorkspaceFollowFrameSerializer].
 */
@Serializable(with = WorkspaceFollowFrameSerializer::class)
sealed class WorkspaceFollowFrame {
    /**
     * Each subtype's default here must equal the type string the serializer picks it by.
     */
    abstract val type: String

    /**
     * Missing list keys decode to empty lists.
     */
    @Serializable
    data class Archived(
        override val type: String = "archived",
        val archivedSessionIds: List<String> = emptyList(),
    ) : WorkspaceFollowFrame()

    @Serializable
    data class Baseline(
        override val type: String = "baseline",
        val workspaces: List<WorkspaceView> = emptyList(),
        val workspaceIds: List<String> = emptyList(),
        val archivedSessionIds: List<String> = emptyList(),
        // Nullable: a baseline without the key decodes to null.
        val pinnedSessionIds: List<String>? = null,
    ) : WorkspaceFollowFrame()

    @Serializable
    data class Order(
        override val type: String = "order",
        val workspaceIds: List<String> = emptyList(),
    ) : WorkspaceFollowFrame()

    /**
     * Unlike Baseline, a pinned frame without the key gets an empty list, not null.
     */
    @Serializable
    data class Pinned(
        override val type: String = "pinned",
        val pinnedSessionIds: List<String> = emptyList(),
    ) : WorkspaceFollowFrame()

    /**
     * Remove and Upsert give their payload no default, so a frame missing it fails to decode.
     */
    @Serializable
    data class Remove(
        override val type: String = "remove",
        val workspaceId: String,
    ) : WorkspaceFollowFrame()

    @Serializable
    data class Upsert(
        override val type: String = "upsert",
        val workspace: WorkspaceView,
    ) : WorkspaceFollowFrame()

    /**
     * Catch-all for frames whose [type] has no subtype of its own; the whole
     * frame is kept in [raw].
     */
    data class Unknown(
        override val type: String,
        val raw: JsonElement,
    ) : WorkspaceFollowFrame()
}
