/*
 * Launches setPermissionPresetAndReport in the given scope and returns at once. The two
 * already-resolved strings are passed through for the unknown-command and failed-command reports.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.State
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The permission preset [value] picked in the composer: asked of the open session in [scope]; the
 * outcome reaches the toast as a typed command's would.
 */
internal fun onSettingSelected(
    scope: CoroutineScope,
    store: SessionStore,
    toast: Pair<State<String?>, (String?) -> Unit>,
    unknownCommand: String,
    commandFailed: String,
    value: String,
) {
    scope.launch { setPermissionPresetAndReport(store, value, toast, unknownCommand, commandFailed) }
}
