/*
 * Renders the automation screen's load-error state in a column: a fixed error line, a retry action
 * and the diagnostic text. A tap launches runAutomationScreen in the given scope with the busy and
 * error states and the offline text. Its block builds a retry action that reloads into the same
 * tasks state this class holds.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.CoroutineScope

private class AutomationScreenContent(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val offline: String,
    private val store: SessionStore,
    private val host: String?,
    private val tasks: MutableState<List<AutomationTask>>,
    private val sessionId: String?,
    private val diagnostic: String?,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.ux_a_load_error),
            color = DsTheme.colors.error,
            style = DsType.std14,
        )
        // The action is disabled whenever busy holds true, so taps are ignored while that flag is
        // set.
        FeatureAction(
            text = stringResource(R.string.common_retry),
            enabled = !busy.value,
            onClick = {
                scope.runAutomationScreen(
                    busy = busy,
                    error = error,
                    offline = offline,
                ) {
                    // A new action is built on each tap from the constructor's store, host,
                    // offline text, session id and list state, then invoked at once.
                    AutomationScreenRetryAction(
                        store = store,
                        host = host,
                        offline = offline,
                        sessionId = sessionId,
                        tasks = tasks,
                    )()
                }
            },
        )
        FeatureDiagnostics(diagnostic)
    }
}
