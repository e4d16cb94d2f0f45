package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.core.wire.dto.HostDescription

/**
 * The reachability of a discovered host. A third state, not a boolean: probing must render "checking"
 * rather than flash a false failure.
 */
sealed interface HostProbe {
    /** Probe in flight — no verdict yet. */
    data object Probing : HostProbe

    /** The host answered with its description — connectable. */
    data class Reachable(val description: HostDescription) : HostProbe

    /** The probe failed or the host is not connectable right now. */
    data object Unreachable : HostProbe
}
