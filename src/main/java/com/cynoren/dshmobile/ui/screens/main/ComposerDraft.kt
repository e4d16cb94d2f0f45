/*
 * Holds one session's composer state in Compose snapshot state, so reads in composition recompose
 * on change. Text and references are kept in step: setText relocates or drops references after any
 * edit, and insertReference splices a mention in and shifts later references by the change in
 * length.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The composer of one session ([key]): the draft [text] and caret ([selection]), the references and
 * attachments it carries, and whether pictures are still being read ([preparing]) or the prompt is
 * being sent ([submitting]). Its [uploads] scope runs file uploads, which outlive the screen.
 */
class ComposerDraft(val key: ComposerKey) {
    private var textState by mutableStateOf("")
    private var selectionState by mutableIntStateOf(0)

    val text: String get() = textState

    /** The caret's offset in [text], kept inside the text when it is read. */
    val selection: Int get() = selectionState.coerceIn(0, textState.length)

    val references: SnapshotStateList<DraftReference> = mutableStateListOf()
    val attachments: SnapshotStateList<PendingAttachment> = mutableStateListOf()
    var preparing by mutableStateOf(false)
    var submitting by mutableStateOf(false)

    /**
     * SupervisorJob keeps one failed upload from cancelling the others in this scope.
     */
    val uploads: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Replaces the text. A reference whose mention moved with an edit before it follows it (to the
     * occurrence nearest its old place); one whose mention is gone is dropped.
     */
    fun setText(value: String) {
        textState = value
        // For example, a reference to "@a.kt" at 4..9 in "see @a.kt" fails its check after "x " is
        // typed in front, and moves to 6..11, the only occurrence.
        val moved = references.mapNotNull { reference ->
            if (reference.end <= value.length && value.substring(reference.start, reference.end) == reference.mention) {
                return@mapNotNull reference
            }
            // Walks every occurrence of the mention from the first; takeWhile drops the -1 seed
            // when there is none, leaving minByOrNull null, so the reference is removed.
            generateSequence(value.indexOf(reference.mention)) { value.indexOf(reference.mention, it + 1).takeIf { next -> next >= 0 } }
                .takeWhile { it >= 0 }
                .minByOrNull { kotlin.math.abs(it - reference.start) }
                ?.let { reference.copy(start = it, end = it + reference.mention.length) }
        }
        // The list is rewritten only when some reference changed, so an edit that leaves them all
        // in place does not touch the snapshot list.
        if (moved != references.toList()) {
            references.clear()
            references.addAll(moved)
        }
    }

    fun setSelection(value: Int) {
        selectionState = value.coerceAtLeast(0)
    }

    /**
     * Puts a reference to [target] (of [kind]: "file", "folder", "session") in place of the `@`
     * token [query], as `@target ` with the caret after it. References after the token move with
     * the text.
     */
    internal fun insertReference(query: AtQuery, kind: String, target: String) {
        val mention = "@$target"
        val before = textState.substring(0, query.start.coerceIn(0, textState.length))
        // The end is clamped to at least before's length, so after never overlaps before. For "hi
        // @fo bar" with the token at 3..6 and target "src/foo.kt", tail is 6 and shift is 3+11+1-6
        // = 9.
        val after = textState.substring(query.end.coerceIn(before.length, textState.length))
        val tail = textState.length - after.length
        val shift = before.length + mention.length + 1 - tail
        val moved = references.filter { it.start >= tail }.map { it.copy(start = it.start + shift, end = it.end + shift) }
        // References wholly before the token are kept, and those starting at or after its end are
        // shifted; any that overlap the token are dropped.
        val kept = references.filter { it.end <= before.length }
        textState = "$before$mention $after"
        references.clear()
        // The display name is the part after the last slash, or the whole target when that part is
        // empty.
        references.addAll(kept + DraftReference(before.length, before.length + mention.length, mention, target.substringAfterLast('/').ifEmpty { target }, kind, target) + moved)
        selectionState = before.length + mention.length + 1
    }
}
