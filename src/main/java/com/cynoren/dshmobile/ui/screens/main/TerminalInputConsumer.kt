/*
 * Applies JSON messages from the input channel through the ledger. Input writes data, and resize
 * changes the size kept in the shared cols and rows cells.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.webkit.WebView
import com.cynoren.dshmobile.core.wire.RemoteStream
import com.cynoren.dshmobile.core.wire.TerminalInputLedger
import com.cynoren.dshmobile.core.wire.dto.TerminalEnvironment
import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Unparsable messages, and any message that arrives while not writable, are dropped. Sizes are
 * clamped, e.g. cols 1 becomes 2, and an unchanged size counts as accepted without calling the
 * ledger. A refusal calls onInputRefused. Accepted messages, including unknown types, are flushed.
 */
internal suspend fun consumeTerminalInput(input: Channel<String>, writable: Ref.BooleanRef, ledger: TerminalInputLedger, env: TerminalEnvironment, cols: Ref.IntRef, rows: Ref.IntRef, onInputRefused: () -> Unit, view: WebView, stream: RemoteStream, gapMessage: String) { for (message in input) { val json = runCatching { JSONObject(message) }.getOrNull() ?: continue; if (!writable.element) continue; val accepted = when (json.optString("type")) { "input" -> ledger.write(json.optString("data")); "resize" -> { val nextCols = json.optInt("cols").coerceIn(2, env.maxCols); val nextRows = json.optInt("rows").coerceIn(1, env.maxRows); if (nextCols == cols.element && nextRows == rows.element) true else ledger.resize(nextCols, nextRows).also { if (it) { cols.element = nextCols; rows.element = nextRows; view.evaluateJavascript("term.resize($nextCols,$nextRows)", null) } } }; else -> true }; if (!accepted) onInputRefused() else flushAttachDuplexBytes(writable, ledger, stream, gapMessage) } }
