/*
 * Routes one page message. A ready message sets the ready flag, and other parsable messages are
 * sent to the input channel, while unparsable text is dropped.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

internal suspend fun handleTerminalMessage(input: Channel<String>, message: String, ready: MutableState<Boolean>) { val json = runCatching { JSONObject(message) }.getOrNull() ?: return; if (json.optString("type") == "ready") ready.value = true else input.send(message) }
