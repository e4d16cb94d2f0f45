/*
 * Adds three small outline buttons for renaming, forking and archiving a session to an enclosing
 * FlowRow, so they wrap along with the row's other items. Rename only sets the caller-owned
 * renaming state to true, and the caller reads it to show its rename UI. Fork and archive just
 * call the caller's lambdas.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.FeatherIcons

/**
 * Being an extension on FlowRowScope, this can only be called inside a FlowRow body; the opt-in is
 * needed because that scope is marked experimental.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
fun FlowRowScope.SessionCardManageActions(
    renaming: MutableState<Boolean>,
    onFork: () -> Unit,
    onArchive: () -> Unit,
) {
    // Nothing in this function sets renaming back to false, so the caller must reset it when
    // renaming ends.
    DsButton(
        text = stringResource(R.string.common_rename),
        onClick = { renaming.value = true },
        icon = FeatherIcons.edit3,
        variant = DsButtonVariant.Outline,
        size = DsButtonSize.Small,
    )
    DsButton(
        text = stringResource(R.string.chatlist_session_fork),
        onClick = onFork,
        icon = FeatherIcons.gitBranch,
        variant = DsButtonVariant.Outline,
        size = DsButtonSize.Small,
    )
    DsButton(
        text = stringResource(R.string.common_archive),
        onClick = onArchive,
        icon = FeatherIcons.archive,
        variant = DsButtonVariant.Outline,
        size = DsButtonSize.Small,
    )
}
