/*
 * Deletes one automation task on the server and turns the outcome into editor state. The request
 * runs through the session store's automation feature call, and featureValue unwraps it into a
 * mutation result. That result either closes the editor or fills the message and diagnostics
 * states.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.automationDelete
import com.cynoren.dshmobile.core.wire.dto.AutomationMutation
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore

private class AutomationEditorDeleteAction(
    private val store: SessionStore,
    private val onClose: () -> Unit,
    private val notFound: String,
    private val deleteFailure: String,
    private val task: AutomationTask,
    private val message: MutableState<String?>,
    private val diagnostics: MutableState<String?>,
) {
    suspend operator fun invoke(client: DshApiClient) {
        val result: AutomationMutation = featureValue(store.featureCall(HarnessFeature.AUTOMATION, client) {
            client.automationDelete(task.sessionId, task.id)
        })
        // Only an explicit true closes the editor; a null deleted flag counts as a failure, the
        // same as false.
        if (result.deleted == true) {
            onClose()
        } else {
            message.value =
                if (result.code == "schedule_not_found") {
                    notFound
                } else {
                    deleteFailure
                }
            // Null parts are dropped, so code "x" with no message gives "x", and both null give
            // empty text rather than null.
            diagnostics.value = listOfNotNull(result.code, result.message).joinToString("\n")
        }
    }
}
