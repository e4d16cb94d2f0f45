package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginChangeResult
import com.cynoren.dshmobile.core.wire.requestOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.put

/**
 * The plugin changes of each host: [state] is the latest finished or running one, [pending] those
 * not settled yet. They outlive a dropped connection; [resume] asks the host how they ended.
 */
class PluginOperations internal constructor(private val store: SessionStore) {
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
        val open = _pending.value.filter { it.host == host && it.requestId != null && (requestId == null || it.requestId == requestId) }
        for (operation in open) {
            val id = operation.requestId ?: continue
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
}
