/*
 * Hosts the composer's plus sheet: a photo-picker launcher and a document-picker launcher, then
 * rows for attaching pictures, attaching files and each session command. Each row closes the sheet
 * first and then starts its picker or reports its command. Picked pictures are loaded by
 * ImagePickLoader in scope, picked files go to attachFiles, and command rows share the SheetRow
 * layout with the attach rows.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The composer's "+" sheet: attach pictures (read and admitted against the host's [imageLimits])
 * or files (uploaded at once), and the session's [commands]; picking a command reports it to
 * [onPickCommand]. Every choice closes the sheet. The sheet shows while [open]; the pickers stay
 * registered while it is closed, so their results still arrive after the sheet went away.
 */
@Composable
internal fun CommandsSheet(
    open: Boolean,
    composer: ComposerDraft,
    store: SessionStore,
    context: Context,
    scope: CoroutineScope,
    toast: Pair<State<String?>, (String?) -> Unit>,
    imageLimits: ImageLimitsView?,
    commands: List<CommandDescriptor>,
    onPickCommand: (CommandDescriptor) -> Unit,
    onDismiss: () -> Unit,
) {
    // An empty result, such as a cancelled pick, changes nothing. Otherwise preparing is set
    // before loading starts so the composer shows pictures as being read, and null limits fall
    // back to a default ImageLimitsView.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) {
            composer.preparing = true
            scope.launch { ImagePickLoader(composer, toast, context, imageLimits ?: ImageLimitsView(), uris).load() }
        }
    }
    // Files are handed over as picked, with no check here for an empty result.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        attachFiles(composer, store, context, uris)
    }
    // Returning here draws no sheet but leaves both launchers composed above.
    if (!open) return
    DsBottomSheet(title = stringResource(R.string.chat_composer_commands), onDismiss = onDismiss) {
        SheetRow(FeatherIcons.image, stringResource(R.string.chat_composer_attach), null) {
            // The sheet is dismissed before the picker launches, so it is not left open behind the
            // system picker.
            onDismiss()
            pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        SheetRow(Icons.Outlined.AttachFile, stringResource(R.string.chat_composer_attach_file), null) {
            onDismiss()
            pickFiles.launch(arrayOf("*/*"))
        }
        // Only the command list scrolls; the two attach rows stay fixed above it.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
            // Each command is labelled with a leading slash, so a command named rewind shows as
            // "/rewind", and a blank description shows no detail line.
            commands.forEach { command ->
                SheetRow(null, "/${command.name}", command.description.takeIf { it.isNotBlank() }) {
                    onDismiss()
                    onPickCommand(command)
                }
            }
        }
    }
}

/**
 * Lays out one sheet row: an optional icon, a label and an optional one-line detail. The whole row
 * is clickable as a button and is at least a touch target tall.
 */
@Composable
private fun SheetRow(icon: ImageVector?, label: String, detail: String?, onClick: () -> Unit) {
    val colors = DsTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = DsSpacing.touchTarget)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = DsSpacing.small, vertical = DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Command rows pass no icon, so their labels start at the row's padding instead of after
        // an icon and gap.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.labelSecondary)
            Spacer(Modifier.width(DsSpacing.medium))
        }
        Column(Modifier.weight(1f)) {
            Text(label, style = DsType.std14, color = colors.labelPrimary)
            // The detail is cut to one line with an ellipsis, so long descriptions keep rows a
            // steady height.
            detail?.let { Text(it, style = DsType.caption11, color = colors.labelTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
