package com.cynoren.dshmobile.core.wire

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Default sleep, backed by coroutine delay. */
internal suspend fun defaultSleep(ms: Long) = delay(ms)

/** Wait before reconnect attempt [attempts] (1, 2, ...): 1 s, doubling, at most 30 s. */
fun reconnectDelayMs(attempts: Int): Long = minOf(1_000L shl minOf(attempts - 1, 5), 30_000L)

/**
 * Keeps one host's connection up. [session] is one connection, from dialling until it drops (it
 * returns or throws); it calls its argument once it is connected. The loop reports CONNECTED then,
 * and after every drop RECONNECTING with the number of attempts since the last success and the
 * error, waits [reconnectDelayMs] and runs [session] again, until it is cancelled.
 */
class ConnectionLoop(
    private val session: suspend (connected: () -> Unit) -> Unit,
    private val onState: (state: ConnectionState, attempts: Int, error: Throwable?) -> Unit,
    private val sleep: suspend (Long) -> Unit = ::defaultSleep,
) {
    suspend fun run(): Nothing {
        var attempts = 0
        while (true) {
            val error = try {
                session {
                    attempts = 0
                    onState(ConnectionState.CONNECTED, 0, null)
                }
                null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                failure
            }
            attempts++
            onState(ConnectionState.RECONNECTING, attempts, error)
            sleep(reconnectDelayMs(attempts))
        }
    }
}
