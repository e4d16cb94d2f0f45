/*
 * Sends the chat screen's model, agent preset, permission and subagent requests for the open
 * session. Each function reads currentSessionId first, gives up when none is open, and treats any
 * answer but an Ok as failure. selectModel and setPermissionPreset also write the store's own
 * state, _models and _pendingPermission, ahead of the host, so the screen reflects a choice before
 * the session's projections confirm it.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import com.cynoren.dshmobile.core.wire.requestOf
import com.cynoren.dshmobile.core.wire.dto.AgentPresetListValue
import com.cynoren.dshmobile.core.wire.dto.ModelCatalog
import com.cynoren.dshmobile.core.wire.dto.ModelSelection
import com.cynoren.dshmobile.core.wire.dto.ModelSelectionProjection
import com.cynoren.dshmobile.core.wire.dto.PromptContentPart
import com.cynoren.dshmobile.core.wire.dto.SubagentAddress
import com.cynoren.dshmobile.core.wire.dto.SubagentInterruptValue
import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry
import com.cynoren.dshmobile.core.wire.dto.SubagentPromptValue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.put

/*
 * What the chat screen's top bar and sheets ask of the harness (payloads as DshApiClient.kt
 * describes: {"request": {...}}):
 *
 * - model/select       {"request": {sessionId, selection: ModelSelection {provider, model, reasoningEffort?}}} -> any value;
 *                      the selection is the session's next one (its "modelSelection" projection {next})
 * - model/catalog      {"request": {sessionId}} -> ModelCatalog (read again after a selection)
 * - agentPreset/list, agentPreset/select (SessionStore.refreshAgentPresets, DshApiClient.agentPresetSelect)
 * - subagent/prompt    {"request": {address: SubagentAddress {parentSessionId, childSessionId, mode}, mode: "queue" | "steer",
 *                      content: [PromptContentPart]}} -> SubagentPromptValue {messageId}
 * - subagent/interrupt {"request": {address: SubagentAddress}} -> SubagentInterruptValue {accepted}
 * - a permission preset is the command line "/permissions <value>" (session/prompt); the session reports the
 *   new preset in its "permissions" projection {options, currentValue}.
 */

/**
 * Makes [modelId] of the provider [groupId], with the reasoning [effort] when given, the open
 * session's model; whether the host took it. The picker shows the new selection at once.
 */
suspend fun SessionStore.selectModel(groupId: String, modelId: String, effort: String? = null): Boolean {
    // Captured once; the later checks against currentSessionId keep a reply for this session from
    // overwriting the picker after the user opened another.
    val sessionId = currentSessionId.value ?: return false
    val selection = ModelSelection(groupId, modelId, effort)
    val params = requestOf {
        put("sessionId", sessionId)
        put("selection", encodeToJsonElement(ModelSelection.serializer(), selection))
    }
    if (callOrNull("model/select", params, JsonElement.serializer()) !is RpcResult.Ok) return false
    // Optimistic: shows the selection before the catalog is read, and does nothing while no picker
    // is loaded.
    if (sessionId == currentSessionId.value) _models.value = _models.value?.copy(current = selection)
    // The catalog tells whether the new selection can be routed; without it the rest of the picker stays.
    val catalog = (callOrNull("model/catalog", requestOf { put("sessionId", sessionId) }, ModelCatalog.serializer()) as? RpcResult.Ok)?.value
    if (sessionId == currentSessionId.value) {
        // modelsValueOf builds the picker from the fresh catalog; when it gives null, the
        // optimistic copy stays.
        _models.value = modelsValueOf(catalog, ModelSelectionProjection(next = selection)) ?: _models.value?.copy(current = selection)
    }
    // True once model/select took it, even if the catalog read failed.
    return true
}

/** Reloads the host's agent presets; the list, or null when the host has none to offer. */
suspend fun SessionStore.presetListOrNull(): AgentPresetListValue? {
    refreshAgentPresets()
    return agentPresets.value
}

/** Gives the open session the agent preset [preset]; whether the host took it. */
suspend fun SessionStore.selectAgentPreset(preset: String): Boolean {
    val sessionId = currentSessionId.value ?: return false
    // Without an api for the active host, no request is made.
    val api = apiForHost(activeHostKey) ?: return false
    // Cancellation is rethrown so the caller's cancel goes on; any other exception is logged and
    // read as not taken.
    val result = try {
        api.agentPresetSelect(sessionId, preset)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("agentPreset/select failed", e)
        null
    }
    return result is RpcResult.Ok
}

/**
 * Asks the open session for the permission preset [value]. It stays pending ([SessionStore.pendingPermission])
 * until the session reports it, unless the command was not taken.
 */
suspend fun SessionStore.setPermissionPreset(value: String): CommandOutcome {
    // Set before the command goes out, so the screen can show the requested preset during the
    // round trip.
    _pendingPermission.value = value
    val outcome = runCommand("/permissions $value")
    // Unknown, Failed or Unsent clears it; after Done it stays set here, waiting for the session
    // to report the preset.
    if (outcome !is CommandOutcome.Done) _pendingPermission.value = null
    return outcome
}

/** How the subagent [entry] is addressed: "continuable", "external", else (one-shot or not listed) "one-shot". */
internal fun subagentModeOf(entry: SubagentListEntry?): String = when (entry) {
    is SubagentListEntry.ChildContinuable -> "continuable"
    is SubagentListEntry.ChildExternal -> "external"
    else -> "one-shot"
}

/** The address of the open session's child [childId], its mode as the subagent list gives it. */
private fun SessionStore.subagentAddress(childId: String): SubagentAddress? {
    val parent = currentSessionId.value ?: return null
    // The mode comes from the child's entry in subagents; a child not listed, or an unknown entry,
    // is addressed as one-shot.
    return SubagentAddress(parent, childId, subagentModeOf(subagents.value.firstOrNull { subagentIdOf(it) == childId }))
}

/** Sends [text] to the child session [childId], queued or steering ([placement]); whether the host took it. */
suspend fun SessionStore.promptSubagent(childId: String, text: String, placement: String): Boolean {
    val address = subagentAddress(childId) ?: return false
    val params = requestOf {
        put("address", encodeToJsonElement(SubagentAddress.serializer(), address))
        // The header lists queue and steer as the values the host takes; placement is sent
        // unchecked.
        put("mode", placement)
        // The text goes out as a single text part.
        put("content", encodeToJsonElement(ListSerializer(PromptContentPart.serializer()), listOf(PromptContentPart.Text(text))))
    }
    // The messageId in the answer is not used; an Ok alone counts as taken.
    return callOrNull("subagent/prompt", params, SubagentPromptValue.serializer()) is RpcResult.Ok
}

/** Stops the running turn of the child session [childId]; whether the host took it. */
suspend fun SessionStore.interruptSubagent(childId: String): Boolean {
    val address = subagentAddress(childId) ?: return false
    val params = requestOf { put("address", encodeToJsonElement(SubagentAddress.serializer(), address)) }
    // An Ok is not enough: the host must also report accepted as true.
    return (callOrNull("subagent/interrupt", params, SubagentInterruptValue.serializer()) as? RpcResult.Ok)?.value?.accepted == true
}
