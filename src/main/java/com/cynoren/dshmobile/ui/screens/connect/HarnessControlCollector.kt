package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.termux.HarnessControl
import kotlinx.coroutines.flow.FlowCollector

/** Forwards harness control events to the view model. */
internal class HarnessControlCollector(
    private val model: ConnectViewModel,
) : FlowCollector<HarnessControl> {
    override suspend fun emit(value: HarnessControl) {
        // The next event is not delivered until this call returns.
        model.onHarnessControl(value)
    }
}
