package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.GoalRef
import com.cynoren.dshmobile.core.wire.dto.WorkspaceView
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The verified `GoalRef` out of a `goal` projection value, or null when it is missing/unverified. */
internal fun goalRefFromProjection(value: JsonElement?): GoalRef? {
    // Null, arrays and primitives never carry a goal.
    if (value !is JsonObject) return null
    // Accepts both a wrapper holding a `goal` key and a bare GoalRef object; a `goal` key with a
    // non-object value fails decoding below and yields null.
    val goalElement = if (value.containsKey("goal")) value["goal"] else value
    // A malformed or mismatched element decodes to null instead of throwing.
    val ref = goalElement?.let { runCatching { decodeFromJsonElement(GoalRef.serializer(), it) }.getOrNull() }
    // A ref counts as verified only with a non-blank id and a revision of at least 1, so revision
    // 0 is treated as missing.
    return ref?.takeIf { it.id.isNotBlank() && it.revision > 0 }
}

/** Inbox projection name. */
private const val INBOX_PROJECTION = "inbox"

/** Agent preset projection name. */
private const val AGENT_PRESET_PROJECTION = "agentPreset"

/** Subagent catalog projection name. */
private const val SUBAGENT_CATALOG_PROJECTION = "subagentCatalog"

/** Refusal reason for a question that is no longer pending. */
const val NOT_PENDING = "not-pending"

/**
 * Does this outcome settle the pending post we raised? Accepted posts do; refusals only when the
 * question is no longer pending; unsent posts never do.
 */
fun settlesRequest(outcome: QuestionOutcome): Boolean = when (outcome) {
    is QuestionOutcome.Accepted -> true
    is QuestionOutcome.Refused -> outcome.reason == NOT_PENDING
    is QuestionOutcome.Unsent -> false
}

/** Maps a workspace view to its row; an unparseable `updatedAt` becomes 0. */
internal fun WorkspaceView.toRow(): WorkspaceRow = WorkspaceRow(
    workspaceId = workspaceId,
    path = path,
    title = title,
    sessionIds = sessionIds,
    updatedAtEpoch = runCatching { Instant.parse(updatedAt).toEpochMilli() }.getOrDefault(0L),
)

/**
 * Next value of the older-history `hasMore` flag after a page lands: there is more only while the page
 * brought fresh entries and the host reports more or the page was over-delivered.
 */
internal fun nextHasMore(freshCount: Int, hostHasMore: Boolean, overDelivered: Boolean): Boolean =
    freshCount > 0 && (hostHasMore || overDelivered)
