/*
 * Draws one workspace group header in the session drawer and handles its actions. Three local
 * flags drive what is shown: the hold menu sets the rename or delete flag, and each dialog clears
 * its own flag. A confirmed dialog launches renameWorkspaceItem or deleteWorkspaceItem in the
 * caller's scope, using the caller's SessionStore. Folding is not held here: the caller passes
 * isCollapsed in and receives taps through onToggle.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.WorkspaceRow
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.HoldAction
import com.cynoren.dshmobile.ui.components.HoldMenu
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A workspace group's header in the drawer: a tap folds or unfolds its sessions, the plus starts a
 * session in it, and a hold offers new session, rename and delete.
 */
@Composable
internal fun WorkspaceHeader(
    workspace: WorkspaceRow,
    isCollapsed: Boolean,
    count: Int,
    onToggle: () -> Unit,
    store: SessionStore,
    scope: CoroutineScope,
    onNewSession: () -> Unit,
) {
    val c = DsTheme.colors
    // These flags use plain remember, so an open menu or dialog closes again if the header is
    // recreated.
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // workspaceLabel gives the shown name, which is also compared with the raw path below and used
    // in the plus button's description.
    val label = workspaceLabel(workspace)

    // A tap toggles the group and a hold opens the action menu; the clip comes before the click
    // modifier, so the press feedback takes the row shape.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = DsSpacing.small)
            .clip(DsShapes.row)
            .clickableWithHold(stringResource(R.string.hold_workspace_actions), { menuOpen = true }, onClick = onToggle)
            .padding(start = DsSpacing.xsmall),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron points right when folded and turns 90 degrees to point down when unfolded;
        // its description states the current state.
        Icon(
            FeatherIcons.chevronRight,
            stringResource(if (isCollapsed) R.string.ux_b_collapsed else R.string.ux_b_expanded),
            Modifier.size(14.dp).rotate(if (isCollapsed) 0f else 90f),
            tint = c.labelTertiary,
        )
        Icon(FeatherIcons.folder, null, Modifier.size(14.dp), tint = c.labelTertiary)
        Column(Modifier.weight(1f)) {
            Text(label, color = c.labelPrimary, style = DsType.std14Strong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The path is left out when it reads the same as the label.
            if (workspace.path != label) {
                Text(technicalDisplay(workspace.path), color = c.labelCaption, style = DsType.caption11, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // count is shown as given; this header does not compute it.
        Text(count.toString(), color = c.labelCaption, style = DsType.caption11)
        // The plus calls onNewSession directly, the same action as the menu's first entry.
        DsIconButton(
            Icons.Filled.Add,
            stringResource(R.string.chatlist_new_session_in, label),
            onNewSession,
            tint = c.labelSecondary,
            iconSize = 16.dp,
        )
    }

    if (menuOpen) {
        // Each action only calls onNewSession or sets a flag whose dialog is drawn below; the
        // workspace path is handed to the menu as its clip label.
        HoldMenu(
            onDismiss = { menuOpen = false },
            actions = listOf(
                HoldAction(stringResource(R.string.chatlist_workspace_new_session), Icons.Filled.Add) { onNewSession() },
                HoldAction(stringResource(R.string.chatlist_workspace_rename), FeatherIcons.edit3) { renaming = true },
                HoldAction(stringResource(R.string.chatlist_workspace_delete), Icons.Filled.Delete, danger = true) { deleting = true },
            ),
            clipLabel = workspace.path,
            technicalValues = true,
        )
    }
    if (renaming) {
        // The dialog starts from workspace.title; its flag is cleared before the rename is
        // launched, so the dialog closes without waiting for the store.
        RenameDialog(
            initial = workspace.title,
            title = stringResource(R.string.chatlist_workspace_name),
            onDismiss = { renaming = false },
            onConfirm = { name ->
                renaming = false
                scope.launch { renameWorkspaceItem(store, workspace, name) }
            },
        )
    }
    if (deleting) {
        // Deletion needs this second confirmation after the menu entry; as with rename, the dialog
        // closes first and the store call runs in the scope.
        ConfirmDialog(
            title = stringResource(R.string.chatlist_workspace_delete),
            body = stringResource(R.string.chatlist_workspace_delete_confirm),
            confirmLabel = stringResource(R.string.common_delete),
            onDismiss = { deleting = false },
            onConfirm = {
                deleting = false
                scope.launch { deleteWorkspaceItem(store, workspace) }
            },
        )
    }
}
