/*
 * Turns a stream of named events into a revision counter. Each "schedule/changed" event adds one,
 * and every other event name is ignored, as are all payload lists.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

private class AutomationScreenRevisionCollector(
    private val revision: MutableIntState,
) : FlowCollector<Pair<String, List<JsonElement>>> {
    override suspend fun emit(value: Pair<String, List<JsonElement>>) {
        if (value.first == "schedule/changed") {
            revision.intValue = revision.intValue + 1
        }
    }
}
