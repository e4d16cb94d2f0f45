/*
 * Runs a suspending update check for the build's version name and stores its outcome.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.BuildConfig
import com.cynoren.dshmobile.update.UpdateChecker

internal suspend fun checkForUpdate(
    viewModel: SettingsViewModel,
    checkResult: MutableState<UpdateChecker.CheckOutcome?>,
    checking: MutableState<Boolean>,
) {
    try {
        checkResult.value = viewModel.checkForUpdateNow(BuildConfig.VERSION_NAME)
    } finally {
        // In finally, so a failed or cancelled check still clears the checking flag.
        checking.value = false
    }
}
