/*
 * Owns the single connection to a harness and publishes its progress, its clients and the frames
 * of its events stream. connect, cancel and disconnect each stop the current run under the lock
 * before changing state. Every write a run makes is checked against job, so a stopped or replaced
 * run changes nothing. A run hands ConnectionLoop a session that dials, describes the host, opens
 * the stream and forwards frames until the stream ends, and the loop's reports become phase,
 * stage, failure and attempt count. A separate collector starts or stops the background service
 * from state and settings.
 */
package com.cynoren.dshmobile.connection

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cynoren.dshmobile.core.wire.ConnectionLoop
import com.cynoren.dshmobile.core.wire.ConnectionState
import com.cynoren.dshmobile.core.wire.RemoteStreamException
import com.cynoren.dshmobile.core.wire.dto.REMOTE_EVENT_STREAM_ENDPOINT
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement

/**
 * The connection to the chosen harness. [connect] dials a host through the stages of
 * [ConnectStage]: its clients are built ([HarnessClientFactory]), it must answer
 * [HOST_DESCRIBE_METHOD], then its `$events` stream must open. The connection lives as long as
 * that stream: when it ends or fails the [ConnectionLoop] reports RECONNECTING and dials again
 * with growing pauses until it is back. A first attempt that fails stops at DISCONNECTED with its
 * [ConnectFailure] instead.
 *
 * While keep-connected is on and a connection is up, [ConnectionService] runs and
 * [KeepAliveWorker] is scheduled.
 */
@Singleton
class ConnectionManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val clientFactory: HarnessClientFactory,
    private val hostsStore: HostsStore,
) {
    /**
     * SupervisorJob keeps a failed run from cancelling the keep-in-background collector or later
     * runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards job, clients and every state change that depends on which run is current.
     */
    private val lock = Any()
    /**
     * The current run; ifCurrent and onLoopState compare a run's own Job against it by identity.
     */
    private var job: Job? = null

    private val _state = MutableStateFlow(ConnectionUiState())
    val state: StateFlow<ConnectionUiState> = _state.asStateFlow()

    /** The clients of the current connection (null while none is up); a new set per dial. */
    @Volatile
    var clients: HarnessClients? = null
        private set

    /**
     * There is no replay: frames emitted while nobody collects are dropped, and up to 256 frames
     * are buffered for slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<JsonElement>(extraBufferCapacity = 256)

    /**
     * The frames of the current connection's `$events` stream, which is the connection's own
     * liveness watch: readers take the events from here instead of opening a second one.
     */
    val events: SharedFlow<JsonElement> = _events.asSharedFlow()

    init {
        scope.launch { keepInBackground() }
    }

    /** Dials [host], ending any other connection or attempt. */
    fun connect(host: HostConfig) {
        synchronized(lock) {
            stopLocked()
            // hasConnected carries over only when redialling the same host id. After a lost
            // connection to host A, connect(A) keeps retrying failures, while connect(B) starts
            // fresh and stops at its first failure.
            val previous = _state.value
            _state.value = ConnectionUiState(
                phase = ConnectionPhase.RECONNECTING,
                host = host,
                hasConnected = previous.hasConnected && previous.host?.id == host.id,
                stage = ConnectStage.Reaching,
                attempts = 1,
                description = host.description,
            )
            // job is set before the lock is released, so the new run's first ifCurrent, which
            // waits for the lock, already finds itself current.
            job = scope.launch { run(host) }
        }
    }

    /** Dials the current host again at once (after a failure, or instead of waiting out a pause). */
    fun retry() {
        // With no host, for example after disconnect, this does nothing.
        _state.value.host?.let(::connect)
    }

    /** Stops an attempt in progress; the host stays chosen, so [retry] can dial it again. */
    fun cancel() {
        synchronized(lock) {
            stopLocked()
            // host, description and hasConnected survive, so retry redials under the same
            // reconnect rule.
            _state.update { it.copy(phase = ConnectionPhase.DISCONNECTED, stage = ConnectStage.Idle, failure = null, attempts = 0) }
        }
    }

    /** Ends the connection and forgets which host it was to. */
    fun disconnect() {
        synchronized(lock) {
            stopLocked()
            // Clearing hasConnected also makes keepInBackground stop the service.
            _state.value = ConnectionUiState()
        }
    }

    /**
     * Callers hold the lock. Closing the mux ends the stream the old session is reading, and
     * nulling job marks that run as stale.
     */
    private fun stopLocked() {
        job?.cancel()
        job = null
        clients?.mux?.close()
        clients = null
    }

    private suspend fun run(host: HostConfig) {
        val self = currentCoroutineContext()[Job]
        ConnectionLoop(
            session = { connected -> session(self, host, connected) },
            onState = { loopState, attempts, error -> onLoopState(self, loopState, attempts, error) },
        ).run()
    }

    /** One connection: from dialling until the `$events` stream ends or fails. */
    private suspend fun session(self: Job?, host: HostConfig, connected: () -> Unit) {
        val dial = clientFactory.create(host)
        // clients is published only for the current run; a stale dial is still used and is closed
        // below.
        ifCurrent(self) { clients = dial }
        try {
            // For a TLS host the pinned key is checked while the describe call connects, so that
            // call shows as Verifying.
            setStage(self, if (host.useTls) ConnectStage.Verifying else ConnectStage.Reaching)
            val outcome = describeHost(dial.api, host)
            // A failure travels as a ConnectAttemptException, which failureOf turns back into the
            // same ConnectFailure. The cast below assumes that any outcome without a failure is
            // Reachable.
            outcome.toConnectFailure()?.let { throw ConnectAttemptException(it) }
            setStage(self, ConnectStage.Validating)
            val description = (outcome as ProbeOutcome.Reachable).description
            if (description != null) {
                // The description is cached even when the run is stale; only the state update is
                // limited to the current run.
                hostsStore.cacheDescription(host.id, description)
                ifCurrent(self) { _state.update { it.copy(description = description) } }
            }
            setStage(self, ConnectStage.Streams)
            val stream = dial.mux.open(REMOTE_EVENT_STREAM_ENDPOINT)
            try {
                // The harness opens the stream with its "ready" frame.
                val ready = try {
                    // A 10 s timeout and a stream that ends before its first frame both give null,
                    // and both become Streams.
                    withTimeoutOrNull(STREAMS_TIMEOUT_MS) { stream.receive() }
                } catch (e: RemoteStreamException) {
                    throw ConnectAttemptException(ConnectFailure.Streams)
                } ?: throw ConnectAttemptException(ConnectFailure.Streams)
                // The host is marked connected and the loop is told before the ready frame is
                // forwarded, so readers see every frame the stream sent.
                hostsStore.markConnected(host.id, System.currentTimeMillis())
                connected()
                _events.emit(ready)
                // A null frame means the stream has ended. Returning normally ends this session,
                // and the loop redials.
                while (true) _events.emit(stream.receive() ?: break)
            } finally {
                // Runs on cancellation too, so a stopped run does not leave the stream open.
                stream.cancel()
            }
        } finally {
            dial.mux.close()
            // The identity check keeps a finished session from clearing clients that a newer run
            // has already set.
            synchronized(lock) { if (clients === dial) clients = null }
        }
    }

    private fun onLoopState(self: Job?, loopState: ConnectionState, attempts: Int, error: Throwable?) {
        synchronized(lock) {
            // A run that was stopped or replaced no longer speaks for the connection.
            if (job !== self) return
            when (loopState) {
                // Being connected once sets hasConnected, which later decides that a loss is
                // retried rather than reported.
                ConnectionState.CONNECTED -> _state.update {
                    it.copy(
                        phase = ConnectionPhase.CONNECTED,
                        hasConnected = true,
                        stage = ConnectStage.Connected,
                        failure = null,
                        attempts = 0,
                    )
                }
                ConnectionState.RECONNECTING -> {
                    // For example, a ConnectAttemptException carrying Streams gives Streams, and a
                    // report with no error gives no failure.
                    val failure = error?.let(::failureOf)
                    if (!_state.value.hasConnected) {
                        // A first attempt that failed is reported, not retried.
                        stopLocked()
                        // stopLocked has cancelled this very run and cleared job, so any later
                        // report from it is ignored.
                        _state.update {
                            it.copy(phase = ConnectionPhase.DISCONNECTED, stage = ConnectStage.Idle, failure = failure, attempts = 0)
                        }
                    } else {
                        _state.update {
                            it.copy(phase = ConnectionPhase.RECONNECTING, stage = ConnectStage.Reaching, failure = failure, attempts = attempts)
                        }
                    }
                }
            }
        }
    }

    private fun setStage(self: Job?, stage: ConnectStage) = ifCurrent(self) {
        // Once the phase is CONNECTED, a late stage from the session does not replace Connected.
        _state.update { if (it.phase == ConnectionPhase.CONNECTED) it else it.copy(stage = stage) }
    }

    /** Runs [change] only while the run [self] still speaks for the connection (not stopped or replaced). */
    private fun ifCurrent(self: Job?, change: () -> Unit) {
        synchronized(lock) { if (job === self) change() }
    }

    /**
     * For example, an address that cannot form a URL throws IllegalArgumentException and gives
     * Invalid. Any other error goes through probeOutcomeOf while a host is chosen, and falls to
     * Other with its message when that finds no failure or when no host is chosen.
     */
    private fun failureOf(error: Throwable): ConnectFailure {
        val host = _state.value.host
        return when {
            error is ConnectAttemptException -> error.failure
            error is RemoteStreamException -> ConnectFailure.Streams
            // A URL the address can't make; SerializationException is an IllegalArgumentException too.
            error is IllegalArgumentException && error !is SerializationException -> ConnectFailure.Invalid
            host != null -> probeOutcomeOf(error, host).toConnectFailure() ?: ConnectFailure.Other(error.message)
            else -> ConnectFailure.Other(error.message)
        }
    }

    /** Runs [ConnectionService] and schedules [KeepAliveWorker] while keep-connected is on and a connection is up. */
    private suspend fun keepInBackground() {
        // keeping starts false, so the first value, if false, changes nothing: there is no
        // stopService or cancel at start-up.
        var keeping = false
        // Example: with keep-connected on, RECONNECTING after a loss gives true, so the service
        // stays up through redials. A first attempt (hasConnected false) or DISCONNECTED gives
        // false.
        combine(_state, hostsStore.settings) { st, settings ->
            settings.keepConnectedInBackground && st.hasConnected && st.phase != ConnectionPhase.DISCONNECTED
        }.distinctUntilChanged().collect { keep ->
            if (keep == keeping) return@collect
            keeping = keep
            val service = Intent(context, ConnectionService::class.java)
            if (keep) {
                // Android may refuse a foreground start from the background; the worker redials then.
                runCatching { ContextCompat.startForegroundService(context, service) }
                KeepAliveWorker.schedule(context)
            } else {
                context.stopService(service)
                KeepAliveWorker.cancel(context)
            }
        }
    }

    /**
     * Carries a chosen ConnectFailure out through ConnectionLoop to failureOf.
     */
    private class ConnectAttemptException(val failure: ConnectFailure) : Exception(failure.toString())

    private companion object {
        /**
         * How long the events stream may take to send its ready frame.
         */
        const val STREAMS_TIMEOUT_MS = 10_000L
    }
}
