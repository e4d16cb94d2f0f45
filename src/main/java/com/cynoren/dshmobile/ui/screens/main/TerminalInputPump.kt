/*
 * Sends terminal input and resize requests from the channel directly to the API for one session,
 * terminal and attachment. Messages are skipped while isWritable returns false.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.webkit.WebView
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.dto.TerminalEnvironment
import com.cynoren.dshmobile.core.wire.dto.WebTerminalInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Input over env.maxInputBytes in UTF-8 bytes is refused with tooLargeMessage; one emoji counts as
 * 4 bytes. Resize clamps to at least 2 columns and 1 row and updates the page after requireValue
 * returns. Cancellation is rethrown. Any other failure, including bad JSON, goes to onInputFailed
 * and the loop continues.
 */
internal suspend fun pumpTerminalInput(input: Channel<String>, isWritable: () -> Boolean, env: TerminalEnvironment, tooLargeMessage: String, api: DshApiClient, key: ComposerKey, terminal: WebTerminalInfo, attachmentId: String, view: WebView, onInputFailed: (String?) -> Unit) { for (message in input) { if (!isWritable()) continue; try { val json = JSONObject(message); when (json.optString("type")) { "input" -> { val data = json.optString("data"); if (data.toByteArray(Charsets.UTF_8).size > env.maxInputBytes) throw IllegalStateException(tooLargeMessage); api.terminalWrite(key.sessionId, terminal.id, attachmentId, data).requireValue() }; "resize" -> { val cols = json.optInt("cols").coerceIn(2, env.maxCols); val rows = json.optInt("rows").coerceIn(1, env.maxRows); api.terminalResize(key.sessionId, terminal.id, attachmentId, cols, rows).requireValue(); view.evaluateJavascript("term.resize($cols,$rows)", null) } } } catch (error: CancellationException) { throw error } catch (error: Exception) { onInputFailed(error.message) } } }
