package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A workspace: its folder [path], [title], its sessions in order, and when it last changed. */
@Serializable
data class WorkspaceView(
    val workspaceId: String,
    val path: String,
    val title: String,
    val sessionIds: List<String> = emptyList(),
    /** ISO-8601 instant. */
    val updatedAt: String,
)
