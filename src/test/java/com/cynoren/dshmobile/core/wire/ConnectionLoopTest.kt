/*
 * Drives ConnectionLoop with a scripted session to check the states it reports and the backoff
 * waits it asks for.
 */
package com.cynoren.dshmobile.core.wire

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionLoopTest {
    @Test
    fun dropsRetryWithGrowingWaitsAndASuccessResetsThem() = runBlocking {
        val states = mutableListOf<String>()
        val waits = mutableListOf<Long>()
        var runs = 0
        // Run 3 reports connected before it drops, and run 5 cancels, so the loop stops after four
        // drops.
        val loop = ConnectionLoop(
            session = { connected ->
                runs++
                if (runs == 3) connected()
                if (runs == 5) throw CancellationException("stop")
                throw IOException("drop $runs")
            },
            onState = { state, attempts, error -> states += "$state $attempts ${error?.message}" },
            sleep = { waits += it },
        )

        // The cancellation escapes run, and runCatching swallows it.
        runCatching { loop.run() }

        assertEquals(
            listOf(
                "RECONNECTING 1 drop 1", "RECONNECTING 2 drop 2",
                "CONNECTED 0 null", "RECONNECTING 1 drop 3", "RECONNECTING 2 drop 4",
            ),
            states,
        )
        // Waits double from 1,000 ms with each failed attempt. The connect on run 3 resets the
        // attempt count, so drop 3 waits 1,000 ms again.
        assertEquals(listOf(1_000L, 2_000L, 1_000L, 2_000L), waits)
    }
}
