package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.UserMessageNode

private const val IMAGE_BLOCK_KIND = "image"

/**
 * History entries for the user messages among the renderable nodes, skipping injected context and
 * messages with neither text nor an image. Ordered newest first.
 */
internal fun historyEntries(
  nodes: List<ChatNode>,
  running: Boolean,
  /** Node seq → timestamp for that entry. */
  eventTimes: Map<Long, Long?> = emptyMap(),
): List<HistoryEntry> =
  renderableChatNodes(nodes, running).mapNotNull { node ->
    if (node !is UserMessageNode || node.isInjectedContext) return@mapNotNull null
    // Trimmed so whitespace-only messages count as empty text.
    val text = displayText(node).trim()
    val hasImage = node.blocks.any { it.kind == IMAGE_BLOCK_KIND }
    if (text.isEmpty() && !hasImage) return@mapNotNull null
    // timeMs is null when eventTimes has no entry for this seq.
    HistoryEntry(
      seq = node.seq, text = text, hasImage = hasImage, timeMs = eventTimes[node.seq],
    )
  }.asReversed()

/** Index of the transcript row whose node is [seq].
 *  Null when that node isn't in the list. */
internal fun historyRowIndex(rows: List<TranscriptRow>, seq: Long): Int? =
  rows.indexOfFirst { it.seq == seq }.takeIf { it >= 0 }

/**
 * Case-insensitive, all-terms ("AND") match: every whitespace-separated word of [query] must appear
 * somewhere in [text].
 */
internal fun historyMatches(query: String, text: String): Boolean {
  val haystack = text.lowercase()
  // Filtering drops the empty term that split yields for leading whitespace; a blank query has no
  // terms, so all() matches every text.
  val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
  return terms.all { haystack.contains(it) }
}
