/*
 * Shows a dialog that records positive or negative feedback, with an optional note, on one message
 * of a session, or removes feedback already stored. When the dialog opens, a launched effect calls
 * refreshFeedback, which fetches the session's feedback list and fills the shared current, note
 * and loaded states. If that load fails, a Retry button runs retryFeedbackLoad on the same states.
 * Save and Remove go through submit, which sends the stored item's version as the expected version
 * and closes the dialog only on success. The busy flag disables the actions while the load or a
 * request is running.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackDeleteRequest
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackFailure
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackItem
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackPutRequest
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackResult
import com.cynoren.dshmobile.data.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FeedbackDialog(
    store: SessionStore,
    key: ComposerKey,
    messageId: String,
    positive: Boolean,
    onDismiss: () -> Unit,
) {
    // Feedback already stored for this message, or null if there is none; its version is what Save
    // and Remove send as the expected version.
    val current: MutableState<MessageFeedbackItem?> =
        remember(key, messageId) { mutableStateOf(null) }
    val note: MutableState<String> = remember(key, messageId) { mutableStateOf("") }
    // Starts true so Save, Cancel and the note field stay disabled until the load in the effect
    // below finishes; both start over with the key and message id, as that load does.
    val loaded: MutableState<Boolean> = remember(key, messageId) { mutableStateOf(false) }
    val busy: MutableState<Boolean> = remember(key, messageId) { mutableStateOf(true) }
    // Holds a server failure code or an exception message for display; unlike the states above it
    // has no keys, so it survives a change of key or message id.
    val error: MutableState<String?> = remember { mutableStateOf(null) }
    val scope: CoroutineScope = rememberCoroutineScope()
    val context: Context = LocalContext.current

    // Restarts when the key or message id changes, which cancels any load still running for the
    // old pair.
    LaunchedEffect(key, messageId) {
        try {
            refreshFeedback(store, key, context, messageId, current, note, loaded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs on success and failure alike; after a failure loaded stays false, and that
            // combination makes the Retry button appear.
            busy.value = false
        }
    }

    fun submit(remove: Boolean) {
        // Ignores taps while the load or a request is running, and before a load has succeeded,
        // since the expected version would not be known yet.
        if (busy.value || !loaded.value) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val client: DshApiClient = store.apiForHost(key.host)
                    ?: throw IllegalStateException(context.getString(R.string.common_offline))
                val result: MessageFeedbackResult = (
                    if (remove) {
                        // Remove needs a stored version; with none the coroutine just ends, and
                        // the finally block still clears busy.
                        val expected = current.value?.version ?: return@launch
                        client.messageFeedbackDelete(
                            MessageFeedbackDeleteRequest(key.sessionId, messageId, expected),
                        )
                    } else {
                        // expectedVersion is null when nothing is stored yet, as on a first
                        // rating; a blank note such as "  " is sent as null.
                        client.messageFeedbackPut(
                            MessageFeedbackPutRequest(
                                sessionId = key.sessionId,
                                messageId = messageId,
                                kind = if (positive) "positive" else "negative",
                                expectedVersion = current.value?.version,
                                note = note.value.takeIf { it.isNotBlank() },
                            ),
                        )
                    }
                ).requireValue()
                // A result that is not ok and has no error body is reported under the code
                // "unknown".
                val failure: MessageFeedbackFailure? =
                    if (!result.ok) (result.error ?: MessageFeedbackFailure("unknown")) else null
                if (failure != null) {
                    // On a version conflict the server's current item replaces the local one, so a
                    // second Save sends the newer version.
                    if (failure.code == "version-conflict") current.value = failure.current
                    // The raw failure code, not a localized text, becomes the error shown under
                    // the note.
                    error.value = failure.code
                } else {
                    // Reached only when the server accepted the change.
                    onDismiss()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                busy.value = false
            }
        }
    }

    // Back presses and outside taps are ignored while busy, so the dialog cannot be closed in the
    // middle of a request.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = {
            Text(
                stringResource(
                    if (positive) R.string.chat_feedback_up
                    else R.string.chat_feedback_down,
                ),
            )
        },
        text = {
            Column {
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    enabled = !busy.value,
                    label = { Text(stringResource(R.string.feedback_note)) },
                )
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // Remove is offered only when feedback is already stored for this message.
                if (current.value != null) {
                    TextButton(onClick = { submit(remove = true) }, enabled = !busy.value) {
                        Text(stringResource(R.string.common_remove))
                    }
                }
                // Shown only after a load has failed: loaded is still false and busy has been
                // cleared.
                if (!loaded.value && !busy.value) {
                    TextButton(
                        onClick = {
                            busy.value = true
                            scope.launch {
                                // busy was set before launching, so the button disappears at once
                                // and a second tap cannot start another load.
                                retryFeedbackLoad(
                                    store,
                                    key,
                                    context,
                                    messageId,
                                    current,
                                    note,
                                    loaded,
                                    error,
                                    busy,
                                )
                            }
                        },
                    ) {
                        Text(stringResource(R.string.common_retry))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { submit(remove = false) }, enabled = !busy.value && loaded.value) {
                Text(stringResource(R.string.feedback_send))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * Throws with the offline text when the host has no client, or with the failure code (empty if
 * none) when the list call is not ok, and the callers show either as the error. On success it
 * stores the item for this message, or null if the message has no feedback. It then resets the
 * note to the stored one or to empty and sets loaded last.
 */
internal suspend fun refreshFeedback(
    store: SessionStore,
    key: ComposerKey,
    context: Context,
    messageId: String,
    current: MutableState<MessageFeedbackItem?>,
    note: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    val client: DshApiClient = store.apiForHost(key.host)
        ?: throw IllegalStateException(context.getString(R.string.common_offline))
    val result: MessageFeedbackResult = client.messageFeedbackList(key.sessionId).requireValue()
    if (!result.ok) {
        throw IllegalStateException(result.error?.code.orEmpty())
    }
    val item: MessageFeedbackItem? =
        result.value?.items?.firstOrNull { it.messageId == messageId }
    current.value = item
    note.value = item?.note.orEmpty()
    loaded.value = true
}
