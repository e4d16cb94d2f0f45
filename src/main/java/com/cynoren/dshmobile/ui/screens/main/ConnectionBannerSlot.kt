/*
 * Shows a connection message in a banner whose retry button, labelled with the common retry
 * string, asks the store to reconnect.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.ConnectionBanner

@Composable
internal fun ConnectionBannerSlot(
    message: String,
    store: SessionStore,
) {
    ConnectionBanner(
        message = message,
        connectLabel = stringResource(R.string.common_retry),
        onRetry = { store.retryConnection() },
    )
}
