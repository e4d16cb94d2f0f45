/*
 * Decodes JSON elements from a flow into TerminalFrame values and checks each sequence number
 * against a shared reference cell. Each accepted frame is passed to onFrame and then to the page's
 * renderFrame function.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.webkit.WebView
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.TerminalFrame
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * A snapshot frame sets the sequence, even to null. An output frame must be exactly previous + 1,
 * e.g. 41 after 40, or error(gapMessage) throws before onFrame or rendering runs. Frames of other
 * types skip the check.
 */
internal class TerminalFrameCollector(
    private val sequence: Ref.ObjectRef<Long?>,
    private val gapMessage: String,
    private val onFrame: (TerminalFrame) -> Unit,
    private val view: WebView,
) : FlowCollector<JsonElement> {
    // Output frames must follow the last known sequence number without gaps.
    override suspend fun emit(value: JsonElement) { val frame = decodeFromJsonElement(TerminalFrame.serializer(), value); if (frame.type == "snapshot") sequence.element = frame.sequence else if (frame.type == "output") { val sequenceValue = frame.sequence ?: error(gapMessage); val previous = sequence.element; if (previous == null || sequenceValue != previous + 1) error(gapMessage) else sequence.element = sequenceValue }; onFrame(frame); view.evaluateJavascript("""renderFrame($value)""", null) }
}
