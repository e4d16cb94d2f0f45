/*
 * Shows the draft's references as a horizontally scrolling row of chips and edits the draft text
 * when references go away. Each chip pairs a clickable label part with its own remove button; a
 * clear-all button appears only when there are two or more chips. removeReferenceText cuts one
 * mention out of the text, skipping occurrences that other references still own, and shifts the
 * caret to match. clearReferenceText applies it once per reference with no remaining references,
 * so each call removes the first occurrence of that mention.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The references of the draft as chips above the field: tapping a chip opens its target, its ×
 * takes it out of the draft, and the trailing × takes them all out.
 */
@Composable
fun ReferenceBar(
    references: List<DraftReference>,
    onOpen: (DraftReference) -> Unit,
    onRemove: (DraftReference) -> Unit,
    onClear: () -> Unit,
) {
    val colors = DsTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = DsSpacing.small, top = DsSpacing.small, end = DsSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        references.forEach { reference ->
            val openLabel = stringResource(R.string.ux_b_open_reference, referenceKindLabel(reference.kind), reference.label)
            Row(
                modifier = Modifier.clip(DsShapes.cube).background(colors.hoverSolid),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The width stays between the touch target and 210 dp, so a long label is
                // ellipsized instead of stretching the row; the minimum height keeps the tap area
                // at touch-target size.
                Row(
                    modifier = Modifier
                        .heightIn(min = DsSpacing.touchTarget)
                        .widthIn(min = DsSpacing.touchTarget, max = 210.dp)
                        .clickable { onOpen(reference) }
                        .semantics(mergeDescendants = true) { contentDescription = openLabel }
                        .padding(horizontal = DsSpacing.small),
                    horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(referenceKindIcon(reference.kind), contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.labelSecondary)
                    Text(
                        text = reference.label.technicalDisplay(),
                        color = colors.labelSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = DsType.small13,
                    )
                }
                // The remove button sits outside the clickable label part, so tapping it removes
                // the reference without also opening it.
                DsIconButton(
                    icon = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.ux_b_remove_reference, reference.label),
                    onClick = { onRemove(reference) },
                )
            }
        }
        // With a single reference its own × already clears everything, so the trailing button is
        // left out.
        if (references.size > 1) {
            DsIconButton(
                icon = Icons.Filled.Close,
                contentDescription = stringResource(R.string.ux_b_remove_reference, stringResource(R.string.harness_references)),
                onClick = onClear,
            )
        }
    }
}

/** The word for a reference's [kind], as its chip announces it. */
@Composable
internal fun referenceKindLabel(kind: String): String = stringResource(
    when (kind) {
        "folder" -> R.string.ux_b_folder
        "session" -> R.string.ux_b_session
        else -> R.string.ux_b_file
    },
)

/** The icon of a reference's [kind]. */
internal fun referenceKindIcon(kind: String): ImageVector = when (kind) {
    "folder" -> FeatherIcons.folder
    "session" -> FeatherIcons.layers
    else -> FeatherIcons.fileText
}

/**
 * Takes one mention [token] out of [value], with the space after it. The occurrence taken is one
 * that no reference in [remainingReferences] spans, so the text the others still use stays. The
 * caret keeps its place in the text around the cut.
 */
internal fun removeReferenceText(
    value: TextFieldValue,
    token: String,
    remainingReferences: List<DraftReference>,
): TextFieldValue {
    val text = value.text
    // These are the start offsets of remaining references that use the same token; an occurrence
    // starting at one of them belongs to another reference and must stay.
    val kept = remainingReferences.filter { it.mention == token }.mapTo(HashSet()) { it.start }
    var start = text.indexOf(token)
    // Example: in "@a @a x" with token "@a" and a remaining reference at 0, the first search finds
    // 0, which is kept, so the next search from 1 finds 3.
    while (start >= 0 && start in kept) start = text.indexOf(token, start + 1)
    // An empty token would remove nothing, so the value comes back unchanged, as it also does when
    // every occurrence is kept.
    if (start < 0 || token.isEmpty()) return value
    var end = start + token.length
    // Only one trailing space is taken, so "@a  b" keeps one of its two spaces.
    if (end < text.length && text[end] == ' ') end++
    val caret = value.selection.end
    // Example: cutting "@a " at 2..5 from "x @a y" moves a caret at 6 to 3 and a caret at 4,
    // inside the cut, to 2; a caret at 1 stays.
    val moved = when {
        caret >= end -> caret - (end - start)
        caret > start -> start
        else -> caret
    }
    // The result has only a collapsed caret built from the old selection's end, so any selected
    // range is dropped.
    return TextFieldValue(text.removeRange(start, end), TextRange(moved))
}

/** Takes the text of every reference of [references] out of [value]. */
internal fun clearReferenceText(value: TextFieldValue, references: List<DraftReference>): TextFieldValue =
    references.fold(value) { acc, reference -> removeReferenceText(acc, reference.mention, emptyList()) }
