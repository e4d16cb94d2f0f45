/*
 * Adds small ghost buttons for exporting a session and copying its link to an enclosing FlowRow.
 * Both buttons only call the lambdas they are given, so the export and copy work lives with the
 * caller. The ghost variant sets them apart from the outline buttons used for managing the
 * session.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant

@Composable
@OptIn(ExperimentalLayoutApi::class)
fun FlowRowScope.SessionCardShareActions(
    onExport: () -> Unit,
    onCopyLink: () -> Unit,
) {
    DsButton(
        text = stringResource(R.string.chat_export),
        onClick = onExport,
        icon = Icons.Filled.Download,
        variant = DsButtonVariant.Ghost,
        size = DsButtonSize.Small,
    )
    // Unlike the export button, this one passes no icon argument to DsButton.
    DsButton(
        text = stringResource(R.string.details_copy_link),
        onClick = onCopyLink,
        variant = DsButtonVariant.Ghost,
        size = DsButtonSize.Small,
    )
}
