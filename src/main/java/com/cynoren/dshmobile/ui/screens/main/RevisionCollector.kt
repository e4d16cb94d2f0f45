/*
 * Flow collector that turns a stream of named events into increments of a Compose int state.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/** Increments revision when a plugin-manager change event arrives. */
private class RevisionCollector(
    private val revision: MutableIntState,
) : FlowCollector<Pair<String, List<JsonElement>>> {
    /**
     * Only the event name is compared. The JSON payload is ignored, and any other name leaves the
     * counter unchanged.
     */
    override suspend fun emit(value: Pair<String, List<JsonElement>>) {
        if (value.first == "plugin-manager/changed") revision.intValue++
    }
}
