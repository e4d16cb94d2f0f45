package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R

/** Asks before the session gets full access: confirming reports [onConfirm]. */
@Composable
fun FullAccessConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    ConfirmDialog(
        title = stringResource(R.string.permission_confirm_title),
        body = stringResource(R.string.permission_confirm_body),
        confirmLabel = stringResource(R.string.permission_confirm_ack),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
