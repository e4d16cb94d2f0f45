package com.cynoren.dshmobile.ui.screens.pair

import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.core.wire.RelayPairingPayload

/** Pairing-screen state. */
data class PairUiState(
    val stage: PairStage = PairStage.Idle,
    val url: String = "",
    val code: String = "",
    val deviceName: String = defaultDeviceName(),
    val scanned: RelayPairingPayload? = null,
    val failure: PairFailure? = null,
    val paired: HostConfig? = null,
) {
    /** True while a claim is in flight. */
    val busy: Boolean get() = stage == PairStage.Claiming
}
