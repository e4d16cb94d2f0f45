/*
 * Builds and shows the send hold menu. resolveSendMenu picks the actions from the draft's state.
 * SendTargetMenu turns each action into a HoldAction row that reports back through onAction. An
 * empty menu reports DISMISS at once, so the caller can clear it.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.HoldAction
import com.cynoren.dshmobile.ui.components.HoldMenu

/** What the send menu offers: its [actions], in order. */
data class SendMenuData(val actions: List<SendMenuAction>)

/** The send menu for a draft: steer and queue when there is something to send to an agent. */
fun resolveSendMenu(hasContent: Boolean, pairedAgent: Boolean): SendMenuData =
    SendMenuData(
        if (hasContent && pairedAgent) {
            /**
             * This order is the row order: steer first, queue second.
             */
            listOf(SendMenuAction.SEND_DESKTOP_ONLY, SendMenuAction.SEND_AND_MOBILE_COPY)
        } else {
            // Without content or a paired agent the list is empty, which SendTargetMenu turns into
            // an immediate dismissal.
            emptyList()
        },
    )

/**
 * The menu that holding Send opens; nothing while [data] is null. Every row and the dismissal
 * report their [SendMenuAction]; a menu with nothing to offer dismisses itself.
 */
@Composable
fun SendTargetMenu(data: SendMenuData?, onAction: (SendMenuAction) -> Unit) {
    if (data == null) return
    if (data.actions.isEmpty()) {
        // Keyed on data, so the dismissal fires once per menu value rather than on every
        // recomposition, and outside composition itself.
        LaunchedEffect(data) { onAction(SendMenuAction.DISMISS) }
        return
    }
    val actions = data.actions.mapNotNull { action ->
        when (action) {
            SendMenuAction.SEND_DESKTOP_ONLY -> HoldAction(
                label = stringResource(R.string.hold_send_steer),
                icon = Icons.Outlined.Bolt,
                detail = stringResource(R.string.chat_composer_mode_steer_hint),
            ) { onAction(action) }
            SendMenuAction.SEND_AND_MOBILE_COPY -> HoldAction(
                label = stringResource(R.string.hold_send_queue),
                icon = Icons.Outlined.Schedule,
                detail = stringResource(R.string.chat_composer_mode_queue_hint),
            ) { onAction(action) }
            // DISMISS in the list gives no row; dismissal comes from the menu's own onDismiss.
            SendMenuAction.DISMISS -> null
        }
    }
    HoldMenu(onDismiss = { onAction(SendMenuAction.DISMISS) }, actions = actions)
}
