/*
 * Draws one row of a workspace directory listing inside a lazy list, building the entry's path
 * from the panel's current directory. One instance holds the whole listing plus the shared panel,
 * session and composer objects, and each invocation renders the entry at the given index. A tap
 * passes the path to OpenPathAction together with state, scope, store, key and context. A hold
 * stores the path in heldEntry through HeldEntrySetter, and the gesture modifier gets enabled =
 * false while state.busy is true.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.WorkspaceDirectoryEntry
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the full list rather than one entry, so a single instance can serve every index; an index
 * outside items' bounds makes the lookup throw.
 */
@Suppress("ParamCount", "LongParameterList")
internal class WorkspaceEntryItemContent(
    private val items: List<WorkspaceDirectoryEntry>,
    private val state: PanelState,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val key: ComposerKey,
    private val context: Context,
    private val heldEntry: MutableState<HeldEntry?>,
    private val colors: DsColors,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val entry = this.items[index]
        // Only a type of exactly "directory" counts as a folder, so any other or unknown type is
        // drawn and opened as a file.
        val isDirectory = entry.type == "directory"
        // Entries of the workspace root are addressed by their name alone.
        val entryPath =
            if (state.directory == ".") entry.name else "${state.directory}/${entry.name}"
        // Resolved here because stringResource needs a composable context; the text is handed to
        // clickableWithHold as its label.
        val actionsLabel = stringResource(R.string.hold_file_actions)
        // The setter captures this row's path and kind, so a hold writes them into the shared
        // heldEntry state.
        val onHold = HeldEntrySetter(entryPath, isDirectory, this.heldEntry)
        // Clipping comes before the gesture modifier so its feedback stays inside the row shape,
        // and padding comes after it so the padded area is still touchable.
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .clip(DsShapes.row)
                .clickableWithHold(
                    actionsLabel,
                    onHold,
                    enabled = !state.busy,
                    onClick = OpenPathAction(isDirectory, entryPath, state, scope, store, key, context),
                ).padding(
                    horizontal = DsSpacing.small,
                    vertical = DsSpacing.xsmall,
                )
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val imageVector =
                if (isDirectory) FeatherIcons.folder else FeatherIcons.fileText
            Icon(
                imageVector,
                null,
                Modifier.size(18.dp),
                if (isDirectory) colors.accent else colors.labelTertiary,
            )
            // The weight lets the name take the remaining width, which pushes the chevron or size
            // text to the end, and softWrap lets long names wrap.
            Text(
                text = entry.name.technicalDisplay(),
                modifier = Modifier.weight(1f),
                color = colors.labelPrimary,
                softWrap = true,
                style = DsType.std14,
            )
            if (isDirectory) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    Modifier.size(16.dp),
                    colors.labelCaption,
                )
            } else {
                // Files without a reported size show no trailing text, and directories never show
                // a size.
                entry.size?.let { size ->
                    Text(
                        text = formatBytes(size),
                        color = colors.labelCaption,
                        style = DsType.caption11,
                    )
                }
            }
        }
    }
}
