/*
 * Tracks plugin changes per host in two StateFlows. pending holds unsettled entries keyed by host
 * and requestId; state holds the last settled or directly answered change. install puts a busy
 * entry in pending and grows its log from the host's installLog events while plugins/install runs
 * in this object's own scope, then moves it to state. A thrown error leaves it in pending marked
 * unknown for resume to settle. Edits to pending go through update, so the log collector, cancel
 * and the install coroutine can change it concurrently.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginChangeResult
import com.cynoren.dshmobile.core.wire.dto.PluginError
import com.cynoren.dshmobile.core.wire.dto.PluginInstallCancellation
import com.cynoren.dshmobile.core.wire.dto.PluginInstallLog
import com.cynoren.dshmobile.core.wire.requestOf
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * The plugin changes of each host: [state] is the latest finished or running one, [pending] those
 * not settled yet. They outlive a dropped connection; [resume] asks the host how they ended.
 *
 * - plugins/install       {"request":{"requestId","spec","registry"?,"approvedBuilds"?,"enabled","saveExact"?,"replaces"?}}
 *                         -> PluginChangeResult when the install ends; meanwhile the host emits
 *                         `plugins/installLog` (a PluginInstallLog) on `$events`
 * - plugins/cancelInstall {"request":{"requestId"}} -> PluginInstallCancellation
 * - plugins/operation     {"request":{"requestId"}} -> PluginChangeResult of a finished one
 */
class PluginOperations internal constructor(private val store: SessionStore) {
    /**
     * SupervisorJob keeps one install's failure from cancelling the others; the jobs belong to
     * this object, not to the caller, so an install goes on after its screen leaves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(PluginOperationState())
    val state: StateFlow<PluginOperationState> = _state.asStateFlow()
    private val _pending = MutableStateFlow<List<PluginOperationState>>(emptyList())
    val pending: StateFlow<List<PluginOperationState>> = _pending.asStateFlow()

    /** Records a change the host answered at once. */
    fun changed(host: String, result: PluginChangeResult) {
        _state.value = PluginOperationState(host = host, result = result)
    }

    /**
     * Asks [host] for the outcome of its unsettled operations (only [requestId] when given): a
     * settled one leaves [pending] and becomes [state]; one the host can't tell about stays
     * [PluginOperationState.unknown].
     */
    suspend fun resume(host: String, requestId: String? = null) {
        val api = store.apiForHost(host) ?: return
        // A snapshot taken once. It does not check busy, so an install still awaiting its own
        // answer is asked about too; entries without a requestId are skipped.
        val open = _pending.value.filter { it.host == host && it.requestId != null && (requestId == null || it.requestId == requestId) }
        for (operation in open) {
            val id = operation.requestId ?: continue
            // An Err leaves the entry in pending, no longer busy, with the host's message; an
            // exception from this call ends resume, leaving the remaining operations unasked.
            when (val answer = api.call("plugins/operation", requestOf { put("requestId", id) }, PluginChangeResult.serializer())) {
                is RpcResult.Ok -> {
                    _pending.update { list -> list.filterNot { it.host == host && it.requestId == id } }
                    _state.value = operation.copy(busy = false, unknown = false, result = answer.value)
                }
                is RpcResult.Err -> _pending.update { list ->
                    list.map { if (it.host == host && it.requestId == id) it.copy(busy = false, unknown = true, error = answer.error.message) else it }
                }
            }
        }
    }

    /** Installs [target] on [host]; it runs in [pending], its log growing, until the host answers. */
    fun install(host: String, target: String, registry: String?, approvedBuilds: List<String>?, enabled: Boolean, saveExact: Boolean?, replaces: String?) {
        val api = store.apiForHost(host) ?: return
        val id = UUID.randomUUID().toString()
        // Added before the coroutine starts so the entry shows at once with phase starting; host
        // plus this random id is the key every later edit matches.
        _pending.update { it + PluginOperationState(host, busy = true, phase = "starting", requestId = id, target = target, registry = registry) }
        scope.launch {
            // UNDISPATCHED runs the collector up to its collect call at once, so it is already
            // listening when the request is sent below.
            val logs = launch(start = CoroutineStart.UNDISPATCHED) {
                store.hostEvents.collect { (event, args) ->
                    if (event != "plugins/installLog") return@collect
                    // Args that don't decode or belong to another request are dropped. The first
                    // log turns phase starting into installing; later ones keep the phase, so a
                    // cancelling entry stays cancelling while its log grows.
                    args.mapNotNull { store.decodeOrNull(PluginInstallLog.serializer(), it) }.filter { it.requestId == id }.forEach { log ->
                        edit(host, id) { it.copy(phase = if (it.phase == "starting") "installing" else it.phase, log = it.log + log.text) }
                    }
                }
            }
            // Optional fields are left out when null rather than sent as JSON null; enabled is
            // always sent.
            val request = requestOf {
                put("requestId", id)
                put("spec", target)
                registry?.let { put("registry", it) }
                approvedBuilds?.let { put("approvedBuilds", JsonArray(it.map(::JsonPrimitive))) }
                put("enabled", enabled)
                saveExact?.let { put("saveExact", it) }
                replaces?.let { put("replaces", it) }
            }
            try {
                // A refusal from the host counts as a finished install carrying an error, not as
                // an unknown one.
                val result = when (val answer = api.call("plugins/install", request, PluginChangeResult.serializer())) {
                    is RpcResult.Ok -> answer.value
                    is RpcResult.Err -> PluginChangeResult(error = PluginError(answer.error.code, answer.error.message))
                }
                // The entry may already be gone, for example settled by resume; then state is left
                // as it is.
                val done = _pending.value.firstOrNull { it.host == host && it.requestId == id } ?: return@launch
                _pending.update { list -> list.filterNot { it.host == host && it.requestId == id } }
                _state.value = done.copy(busy = false, result = result)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job ends cancelled instead of being marked unknown.
                throw e
            } catch (e: Exception) {
                // The answer is lost, not the install: the host may still finish it; resume asks.
                edit(host, id) { it.copy(busy = false, unknown = true, error = e.message) }
            } finally {
                // The collector is a child of this launch, which cannot complete while it runs;
                // this stops it on every exit, the early return included.
                logs.cancel()
            }
        }
    }

    /** Asks [host] to stop the install [requestId]; its answer still settles it. */
    fun cancel(host: String, requestId: String) {
        val api = store.apiForHost(host) ?: return
        edit(host, requestId) { it.copy(phase = "cancelling") }
        scope.launch {
            val answer = runCatching { api.call("plugins/cancelInstall", requestOf { put("requestId", requestId) }, PluginInstallCancellation.serializer()) }.getOrNull()
            // An Ok answer changes nothing and a thrown error is dropped by runCatching; only an
            // Err's message is recorded, and the entry stays busy.
            if (answer is RpcResult.Err) edit(host, requestId) { it.copy(error = answer.error.message) }
        }
    }

    /** Forgets an operation of unknown outcome. */
    fun dismissUnknown(host: String, requestId: String) {
        // Only entries marked unknown go; a busy one with the same id stays.
        _pending.update { list -> list.filterNot { it.host == host && it.requestId == requestId && it.unknown } }
    }

    private fun edit(host: String, requestId: String, change: (PluginOperationState) -> PluginOperationState) =
        _pending.update { list -> list.map { if (it.host == host && it.requestId == requestId) change(it) else it } }
}
