/*
 * Wraps the host's automation RPCs on DshApiClient.call. Each returns its RpcResult without
 * throwing, for the caller to unwrap, for example with featureValue. Listing sends an empty
 * object; history and edit carry the session and task they act on.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.AutomationDeletePatch
import com.cynoren.dshmobile.core.wire.dto.AutomationEditRequest
import com.cynoren.dshmobile.core.wire.dto.AutomationHistory
import com.cynoren.dshmobile.core.wire.dto.AutomationMutation
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * Automation calls (see DshApiClient.kt for the envelope):
 * - automation/list    {} -> [AutomationTask]
 * - automation/history {"request":{"sessionId","taskId","before"?}} -> AutomationHistory
 * - automation/edit    {"sessionId","request": AutomationEditRequest} -> AutomationMutation
 */

/** Every automation of the host. */
suspend fun DshApiClient.automationCatalog(): RpcResult<List<AutomationTask>> =
    call("automation/list", JsonObject(emptyMap()), ListSerializer(AutomationTask.serializer()))

/** One page of task [taskId]'s deliveries, before the cursor [before] (null: the newest page). */
suspend fun automationHistory(api: DshApiClient, sessionId: String, taskId: String, before: String?): RpcResult<AutomationHistory> =
    api.call(
        "automation/history",
        requestOf {
            put("sessionId", sessionId)
            put("taskId", taskId)
            // Omitted when null rather than sent as JSON null.
            before?.let { put("before", it) }
        },
        AutomationHistory.serializer(),
    )

suspend fun DshApiClient.automationEdit(sessionId: String, request: AutomationEditRequest): RpcResult<AutomationMutation> =
    call(
        "automation/edit",
        buildJsonObject {
            // Built directly rather than with requestOf: sessionId sits beside the request, which
            // is the edit request encoded as JSON.
            put("sessionId", sessionId)
            put("request", encodeToJsonElement(AutomationEditRequest.serializer(), request))
        },
        AutomationMutation.serializer(),
    )

/**
 * Builds a patch from both ids and hands it to the automationDelete overload that takes one.
 */
suspend fun DshApiClient.automationDelete(sessionId: String, taskId: String): RpcResult<AutomationMutation> =
    automationDelete(AutomationDeletePatch(sessionId, taskId))
