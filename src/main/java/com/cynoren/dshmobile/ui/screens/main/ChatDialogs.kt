/*
 * Three Compose dialogs built on DsDialog that report the user's choice only through callbacks, so
 * the caller decides when each one is shown or hidden. RenameDialog keeps the edited text in its
 * own state and passes the trimmed result to onConfirm. ConfirmDialog is a plain cancel/confirm
 * prompt. ArchiveBusyDialog turns a Busy archive outcome into readable activity labels and hands
 * them to ConfirmDialog.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.ArchiveOutcome
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** Modal for editing a name. `multiline` turns off single-line mode and gives the field at
 *  least three lines; otherwise the field stays single-line. */
@Composable
internal fun RenameDialog(
    initial: String,
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    multiline: Boolean = false,
) {
    // Keying remember on initial resets the field whenever the caller passes a new value; for
    // example, "Alpha" edited to "Alp" shows "Beta" if initial becomes "Beta". With an unchanged
    // initial, edits survive recomposition.
    var text by remember(initial) { mutableStateOf(initial) }
    DsDialog(title = title, onDismiss = onDismiss) {
        TextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = !multiline,
            // A multiline field starts three lines tall; a single-line field keeps one line.
            minLines = if (multiline) 3 else 1,
            placeholder = {
                Text(title)
            },
            colors = dialogTextFieldColors(),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            DsButton(stringResource(R.string.common_cancel), onClick = onDismiss, variant = DsButtonVariant.Ghost)
            Spacer(Modifier.width(DsSpacing.small))
            // Save is disabled while the text is blank, and the value is trimmed on confirm, so
            // onConfirm never receives an empty or whitespace-only name; "  Notes " arrives as
            // "Notes".
            DsButton(
                stringResource(R.string.common_save),
                onClick = { onConfirm(text.trim()) },
                enabled = text.isNotBlank(),
                variant = DsButtonVariant.Info,
            )
        }
    }
}

/**
 * A generic prompt whose confirm button uses the Danger style. Neither button closes the dialog
 * itself, so the caller must hide it in onDismiss and onConfirm.
 */
@Composable
internal fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    DsDialog(title = title, onDismiss = onDismiss) {
        Text(text = body, style = DsType.std14, color = DsTheme.colors.labelSecondary)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            DsButton(stringResource(R.string.common_cancel), onClick = onDismiss, variant = DsButtonVariant.Ghost)
            Spacer(Modifier.width(DsSpacing.small))
            DsButton(confirmLabel, onClick = onConfirm, variant = DsButtonVariant.Danger)
        }
    }
}

/** Shown when archiving reports the session as busy ([ArchiveOutcome.Busy]); lists the distinct
 *  kinds of running activity and asks for confirmation. */
@Composable
internal fun ArchiveBusyDialog(
    busy: ArchiveOutcome.Busy,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Known kinds map to localized labels and unknown kinds show as their raw string. distinct
    // runs after mapping, so kinds ["job", "turn", "job"] become two labels joined by ", ".
    val labels = busy.activity
        .map {
            when (it.kind) {
                "turn" -> stringResource(R.string.archive_activity_turn)
                "job" -> stringResource(R.string.archive_activity_job)
                "schedule" -> stringResource(R.string.archive_activity_schedule)
                "subagent" -> stringResource(R.string.archive_activity_subagent)
                else -> it.kind
            }
        }.distinct().joinToString(", ")
    // If the activity list is empty, labels is empty and the body shows "…" instead of a blank
    // gap.
    ConfirmDialog(
        title = stringResource(R.string.archive_busy_title),
        body = stringResource(R.string.archive_busy_body, labels.ifEmpty { "…" }),
        confirmLabel = stringResource(R.string.archive_busy_confirm),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
