/*
 * Chooses which top-level screen to show and lays a toast host and an update dialog over it. The
 * route comes from two saveable flags, one for Settings and one for Pair, and falls back to the
 * connection phase when neither is set. The settings, connection, update and harness-control flows
 * come from AppViewModel and are collected in a lifecycle-aware way. A pairing failure from
 * PairViewModel moves into a local error that the Connect screen shows. The update dialog hides
 * once a Termux install starts, and comes back if harness control later reports an install
 * failure.
 */
package com.cynoren.dshmobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.BuildConfig
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.core.wire.PairingPayloadResult
import com.cynoren.dshmobile.core.wire.RelayPairing
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.termux.HarnessControlFailure
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.DsToastHost
import com.cynoren.dshmobile.ui.components.rememberDsToast
import com.cynoren.dshmobile.ui.screens.connect.ConnectScreen
import com.cynoren.dshmobile.ui.screens.main.MainScreen
import com.cynoren.dshmobile.ui.screens.pair.PairScreen
import com.cynoren.dshmobile.ui.screens.pair.PairViewModel
import com.cynoren.dshmobile.ui.screens.pair.messageRes
import com.cynoren.dshmobile.ui.screens.settings.SettingsScreen
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import com.cynoren.dshmobile.update.AvailableUpdate

/**
 * Root composable that picks the screen for the current connection state.
 * Provides the theme, the toast host and the update dialog for the entire app.
 */
@Composable
fun AppRoot(model: AppViewModel = hiltViewModel()) {
    val settings by model.settings.collectAsStateWithLifecycle()
    val connectionState by model.connectionState.collectAsStateWithLifecycle()
    // The stored preference is a string, so it is uppercased and matched by name. A value that
    // matches no ThemePreference constant makes valueOf throw, and the code falls back to SYSTEM.
    // The value is only recomputed when the stored string changes.
    val themePreference = remember(settings.themePreference) {
        runCatching { ThemePreference.valueOf(settings.themePreference.uppercase()) }
            .getOrDefault(ThemePreference.SYSTEM)
    }
    val availableUpdate by model.availableUpdate.collectAsStateWithLifecycle()

    // This runs on every resume, including a return from the background, so the update check
    // repeats. Each check compares against this build's version name.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        model.checkForUpdate(BuildConfig.VERSION_NAME)
    }

    DshTheme(preference = themePreference) {
        val toast = rememberDsToast()
        val update = availableUpdate
        // The flag is saveable, so a rotation during an install does not bring the update dialog
        // back.
        var installStarted by rememberSaveable { mutableStateOf(false) }
        val harnessControl by model.harnessControl.collectAsStateWithLifecycle()
        // Only an InstallFailed reason produces text. Other Failed reasons and other harness
        // states give null, so the effect below does nothing.
        val installErrorText = (harnessControl as? HarnessControl.Failed)
            ?.reason?.let { it as? HarnessControlFailure.InstallFailed }
            ?.let { stringResource(R.string.update_install_failed, it.detail) }
        // The effect is keyed on the text, and clearHarnessControl sends it back to null. A later
        // failure with the same detail therefore still fires again. Resetting installStarted shows
        // the update dialog again if the update is still available.
        LaunchedEffect(installErrorText) {
            if (installErrorText != null) {
                toast.second(installErrorText)
                model.clearHarnessControl()
                installStarted = false
            }
        }
        var showSettings by rememberSaveable { mutableStateOf(false) }
        var showPair by rememberSaveable { mutableStateOf(false) }
        // The pair error is only shown on the Connect screen; it is cleared as
        // soon as the user taps anything there.
        var pairError by rememberSaveable { mutableStateOf<String?>(null) }
        // A pairing failure still pending once the Pair screen is left moves to the Connect screen.
        val pairModel: PairViewModel = hiltViewModel()
        // The failure is turned into a string here, during composition. The effect below then only
        // has to compare strings.
        val pairFailure = pairModel.state.collectAsStateWithLifecycle().value.failure?.let { stringResource(it.messageRes()) }
        // The effect is keyed on both values, so a failure raised while Pair is visible waits
        // until showPair turns false. Clearing it in the pair model stops the same failure from
        // being copied again.
        LaunchedEffect(pairFailure, showPair) {
            if (pairFailure != null && !showPair) {
                pairError = pairFailure
                pairModel.clearFailure()
            }
        }

        // Once connected, stay on the main UI while reconnecting instead of
        // falling back to the connect screen.
        val route = when {
            // The order matters. Settings beats Pair, and both beat the connection phase, so an
            // open Settings screen stays up even if the connection drops. A RECONNECTING phase
            // before any successful connection goes to Connect.
            showSettings -> RootRoute.Settings
            showPair -> RootRoute.Pair
            connectionState.phase == ConnectionPhase.CONNECTED ||
                (connectionState.phase == ConnectionPhase.RECONNECTING &&
                    connectionState.hasConnected) -> RootRoute.Main
            else -> RootRoute.Connect
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DsTheme.colors.bgBase),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content lambda branches on target, not route. During a transition, the outgoing
            // screen keeps rendering its own route.
            AnimatedContent(
                targetState = route,
                // Screens enter and exit with the shared screen transition.
                transitionSpec = {
                    DsAnimations.screenEnter togetherWith DsAnimations.screenExit
                },
                label = "rootRoute",
            ) { target ->
                when (target) {
                    RootRoute.Settings -> SettingsScreen(
                        onBack = { showSettings = false },
                    )
                    // Replacing the host only sets showPair. Pair is checked before the connection
                    // phase, so it takes over from Main.
                    RootRoute.Main -> MainScreen(
                        onReplacePairedHost = { showPair = true },
                        onOpenSettings = { showSettings = true },
                    )
                    // Both outcomes just clear the flag. The route then falls back to Main or
                    // Connect depending on the connection phase.
                    RootRoute.Pair -> PairScreen(
                        onCancel = { showPair = false },
                        onPaired = {
                            showPair = false
                        },
                    )
                    // Every action here clears the shown pair error first. For onPairTermux, a
                    // null url opens Pair without prefilling. A url that parses as Valid is handed
                    // to onScanned. Any other url only prefills.
                    RootRoute.Connect -> ConnectScreen(
                        errorMessage = pairError,
                        onConnect = {
                            pairError = null
                        },
                        onClearSaved = {
                            pairError = null
                        },
                        onPairTermux = { url ->
                            pairError = null
                            // A pairing payload or link is taken as if scanned; an address only fills the field.
                            if (url != null && RelayPairing.parsePayload(url) is PairingPayloadResult.Valid) pairModel.onScanned(url)
                            else url?.let(pairModel::prefill)
                            showPair = true
                        },
                    )
                }
            }

            // The host is declared after AnimatedContent in the same Box, so toasts draw on top of
            // every screen.
            DsToastHost(
                toast,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Once a Termux install has started, the update still held by the model is treated as
        // absent, and the dialog is not composed.
        val activeUpdate = update.takeUnless { installStarted }
        if (activeUpdate != null) {
            val installStartedText = stringResource(R.string.update_install_started)
            val commandCopiedText = stringResource(R.string.common_copied)
            // A null command removes the copy button from the dialog.
            val installCommand = model.installCommand(activeUpdate)
            // The Termux action only exists when Termux is installed and the update carries an
            // apk. When it is null, the dialog drops the Termux button and makes Open the
            // Info-styled button.
            val installViaTermuxAction = if (model.termuxInstalled && activeUpdate.apk != null) {
                {
                    // The install is requested first, then the toast shows. Setting the flag last
                    // removes the dialog on the next recomposition.
                    model.installViaTermux(activeUpdate)
                    toast.second(installStartedText)
                    installStarted = true
                }
            } else {
                null
            }
            // Dismissing passes the version to the model. What the model does with it is up to
            // dismissUpdate.
            UpdateDialog(
                update = activeUpdate,
                installCommand = installCommand,
                onInstallViaTermux = installViaTermuxAction,
                hasTermuxPermission = model::hasTermuxPermission,
                onCopied = { toast.second(commandCopiedText) },
                onDismiss = { model.dismissUpdate(activeUpdate.version) },
            )
        }
    }
}

/**
 * Shows the update offer with up to four stacked buttons. The Termux and copy buttons only appear
 * when their inputs are non-null.
 */
@Composable
private fun UpdateDialog(
    update: AvailableUpdate,
    installCommand: String?,
    onInstallViaTermux: (() -> Unit)?,
    hasTermuxPermission: () -> Boolean,
    onCopied: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DsTheme.colors
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // Requests the Termux RUN_COMMAND permission on demand and installs once granted.
    val termuxPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The install only runs when the user grants the permission. A denial leaves the
            // dialog open and does nothing.
            onInstallViaTermux?.invoke()
        }
    }

    DsDialog(
        title = stringResource(R.string.update_available_title),
        onDismiss = onDismiss,
    ) {
        // The body text shows the offered version next to the running build's version name.
        Text(
            text = stringResource(
                R.string.update_available_body,
                update.version,
                BuildConfig.VERSION_NAME,
            ),
            color = colors.labelSecondary,
            style = DsType.std14,
            modifier = Modifier.padding(bottom = DsSpacing.medium),
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            if (onInstallViaTermux != null) {
                DsButton(
                    text = stringResource(R.string.update_install_termux),
                    variant = DsButtonVariant.Info,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (hasTermuxPermission()) {
                            // The permission is checked at click time, not at composition, so a
                            // grant made elsewhere is picked up on the next tap.
                            onInstallViaTermux()
                        } else {
                            // The result of this request arrives in the launcher callback above.
                            // That callback starts the install only when the permission is
                            // granted.
                            termuxPermissionLauncher.launch("com.termux.permission.RUN_COMMAND")
                        }
                    },
                )
            }
            // runCatching swallows a failure to open the link, for example when no app can handle
            // the URI. The dialog is dismissed either way.
            DsButton(
                text = stringResource(R.string.update_open),
                variant = if (onInstallViaTermux != null) DsButtonVariant.Outline else DsButtonVariant.Info,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    runCatching { uriHandler.openUri(update.url) }
                    onDismiss()
                },
            )
            // Copying puts the command on the clipboard and shows a toast through onCopied. The
            // dialog stays open.
            if (installCommand != null) {
                DsButton(
                    text = stringResource(R.string.update_copy_command),
                    variant = DsButtonVariant.Ghost,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        clipboard.setText(AnnotatedString(installCommand))
                        onCopied()
                    },
                )
            }
            // Later uses the same dismiss path as closing the dialog.
            DsButton(
                text = stringResource(R.string.update_later),
                variant = DsButtonVariant.Ghost,
                modifier = Modifier.fillMaxWidth(),
                onClick = onDismiss,
            )
        }
    }
}
