/*
 * Forwards every JSON value it collects to invalidate, with its panel state, and keeps nothing
 * between emissions.
 */
package com.cynoren.dshmobile.ui.screens.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

internal class PanelPathWatchCollector(private val state: PanelState) : FlowCollector<JsonElement> {
    override suspend fun emit(value: JsonElement) {
        // Every emitted JSON value invalidates the panel body of state.
        invalidate(state, value)
    }
}
