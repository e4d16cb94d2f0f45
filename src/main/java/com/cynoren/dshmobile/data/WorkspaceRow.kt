package com.cynoren.dshmobile.data

/** Display row for a workspace. [updatedAtEpoch] is the numeric recency parsed off the view's
 * `updatedAt` instant. */
data class WorkspaceRow(
    val workspaceId: String,
    val path: String,
    val title: String,
    val sessionIds: List<String>,
    val updatedAtEpoch: Long = 0L,
)
