package com.cynoren.dshmobile.connection

/** Connect/read timeouts for a probe, with presets for a quick knock, a sweep and a manual probe. */
data class ProbeTimeouts(val connectMs: Long, val readMs: Long) {
    /**
     * All values are milliseconds, and both timeouts grow from Knock to Manual.
     */
    companion object {
        val Knock = ProbeTimeouts(300L, 300L)
        val Sweep = ProbeTimeouts(700L, 1500L)
        val Manual = ProbeTimeouts(2500L, 4000L)
    }
}
