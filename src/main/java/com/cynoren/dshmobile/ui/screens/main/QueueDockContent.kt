/*
 * Renders the queue dock: a steer-all button, then one row per queued message showing its preview,
 * its placement pill and, when the dock is idle, a menu to edit, remove or steer that message.
 * Every host call shares the `busy` state. Each action sets it before launching on `scope` and
 * clears it in a `finally`, which disables the button and the menus while a request runs. Editing
 * only fills `editingId` and `editText`, and `saveQueueEdit` sends the new text.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.QueueItem
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.updateQueue
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsMenu
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.MenuItem
import com.cynoren.dshmobile.ui.components.holdable
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QueueDockContent(
    private val blocked: Boolean,
    private val busy: MutableState<Boolean>,
    private val queue: List<QueueItem>,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val sessionId: String,
    private val holdLabel: String,
    private val heldId: MutableState<String?>,
    private val colors: DsColors,
    private val editingId: MutableState<String?>,
    private val editText: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Disabled while busy or blocked. `steerAll` does not check either flag itself, so this
        // enabled flag is what gates it.
        DsButton(
            text = stringResource(R.string.chat_queue_steer),
            enabled = !busy.value && !blocked,
            variant = DsButtonVariant.Ghost,
            onClick = remember(busy, queue, scope, store, sessionId) {
                { steerAll(queue, scope, busy, store, sessionId) }
            },
        )
        queue.forEach { q ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 28.dp, top = 2.dp)
                    // Holding a row records it as the held item.
                    .holdable(
                        label = holdLabel,
                        onHold = remember(q) { { heldId.value = q.id } },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    q.previewText,
                    style = DsType.small13,
                    color = colors.labelSecondary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                DsPill(queuePlacementLabel(q.placement))
                // Items already placed as "steering" get no menu. No row shows a menu while a
                // request is in flight or the dock is blocked.
                if (!busy.value && !blocked && q.placement != "steering") {
                    val editLabel = stringResource(R.string.chat_queue_edit)
                    val onEdit = remember(q) {
                        {
                            editingId.value = q.id
                            // Seeds the edit buffer with the full text, not the one-line preview
                            // shown in the row.
                            editText.value = queueFullText(q)
                        }
                    }
                    val removeLabel = stringResource(R.string.chat_queue_remove)
                    // The lambda captures `blocked` as it was at composition. `queueChange`
                    // re-checks `busy.value` and that flag at click time before sending.
                    val onRemove = remember(busy, blocked, scope, store, sessionId, q) {
                        { queueChange(blocked, scope, busy, store, sessionId, q.id, "remove") }
                    }
                    val steerLabel = stringResource(R.string.chat_queue_steer)
                    val onSteer = remember(busy, blocked, scope, store, sessionId, q) {
                        { queueChange(blocked, scope, busy, store, sessionId, q.id, "steer") }
                    }
                    DsMenu(
                        items = listOf(
                            MenuItem(text = editLabel, onClick = onEdit),
                            MenuItem(text = removeLabel, danger = true, onClick = onRemove),
                            MenuItem(text = steerLabel, onClick = onSteer),
                        ),
                        trigger = { QueueMenuAnchor(colors) },
                    )
                }
            }
        }
        Spacer(Modifier.height(2.dp))
    }

    // Marks the dock busy and steers every queued item.
    private fun steerAll(
        queue: List<QueueItem>,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        store: SessionStore,
        sessionId: String,
    ) {
        // Set before launching, so the button disables on the next recomposition even before the
        // coroutine starts.
        busy.value = true
        // Ids are captured now, so items queued after the tap are not steered.
        val ids = queue.map { it.id }
        scope.launch { steerAllQueued(ids, store, sessionId, busy) }
    }
}

/** The trigger of a queued row's menu: the overflow glyph. */
@Composable
internal fun QueueMenuAnchor(colors: DsColors) {
    // The content description gives screen readers a label for this icon-only trigger.
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = stringResource(R.string.hold_message_actions),
        modifier = Modifier.size(20.dp),
        tint = colors.labelTertiary,
    )
}

/** Acts on one queued message unless the dock is [blocked] or [busy]; [busy] is held while the host answers. */
private fun queueChange(
    blocked: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: SessionStore,
    sessionId: String,
    id: String,
    action: String,
) {
    // A second tap while a request is running returns without doing anything.
    if (busy.value || blocked) return
    busy.value = true
    scope.launch {
        try {
            // The text argument is null because only the "edit" action carries new text, as in
            // `saveQueueEdit`. The result is ignored here.
            store.updateQueue(id, action, null, sessionId)
        } finally {
            // Runs even if `updateQueue` throws or the coroutine is cancelled, so the dock does
            // not stay disabled.
            busy.value = false
        }
    }
}

/** Steers the queued messages [ids] one after another, then clears [busy]. */
private suspend fun steerAllQueued(ids: List<String>, store: SessionStore, sessionId: String, busy: MutableState<Boolean>) {
    try {
        // The steers are sent in order and each call is awaited before the next. A false result
        // does not stop the loop. A thrown exception skips the remaining ids, though `busy` is
        // still cleared below.
        ids.forEach { store.updateQueue(it, "steer", null, sessionId) }
    } finally {
        busy.value = false
    }
}
