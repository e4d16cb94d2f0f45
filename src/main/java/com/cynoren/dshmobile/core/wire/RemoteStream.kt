package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.json.JsonElement

/**
 * A carrier-level stream of events. [cancel] aborts the stream.
 */
interface RemoteStream {
    /**
     * Suspends until the next event of the stream arrives.
     */
    suspend fun receive(): JsonElement?

    fun cancel()

    /**
     * Sends an uplink value; by default uplink is unsupported and this returns false.
     */
    fun send(value: JsonElement): Boolean = false

    /**
     * Default does nothing, which suits streams that keep the default send and accept no uplink.
     */
    fun endUplink() {}
}
