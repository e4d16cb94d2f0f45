package com.cynoren.dshmobile.connection

/** Orders hosts by descending [HostConfig.lastConnectedAt], the most-recently-connected host first. */
internal class LastConnectedDescending : Comparator<HostConfig> {
    /**
     * Swapping b and a reverses ascending order; null timestamps, if any, sort last.
     */
    override fun compare(a: HostConfig, b: HostConfig): Int =
        compareValues(b.lastConnectedAt, a.lastConnectedAt)
}
