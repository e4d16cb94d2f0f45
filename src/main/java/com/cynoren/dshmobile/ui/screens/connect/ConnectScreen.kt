/*
 * Shows the Connect screen and its sign-in dialog. ConnectViewModel's state is collected, and each
 * composition reads its snapshot s. User actions go back through small callback objects remembered
 * per view model, so they keep their identity across recompositions. Effects report started
 * attempts and forgotten hosts to the root, turn the view model's permission requests into the
 * system prompt and re-check the harness on every resume. The body shows progress while an attempt
 * runs, otherwise its failure with the actions it allows, then the content of the chosen mode.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectFailure
import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The permission Termux defines for running commands. It is both requested through the launcher
 * and checked for a rationale.
 */
private const val TERMUX_PERMISSION = "com.termux.permission.RUN_COMMAND"

/**
 * The first screen: choose the connection mode and reach a harness ([ConnectModeContent] per
 * mode), with the attempt's progress, its failure and a retry. [errorMessage] comes from the
 * root (a failed pairing); [onConnect] and [onClearSaved] tell it an attempt started or a saved
 * host was forgotten, [onPairTermux] opens pairing (with a discovered relay's address, if any).
 */
@Composable
fun ConnectScreen(
    errorMessage: String?,
    onConnect: () -> Unit,
    onClearSaved: () -> Unit,
    onPairTermux: (String?) -> Unit,
    viewModel: ConnectViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val colors = DsTheme.colors
    val state = viewModel.state.collectAsStateWithLifecycle()
    val s = state.value
    // The attempt that "Try again" repeats, handed to the mode content. It uses plain remember, so
    // it is lost when the activity is recreated, and the retry button shows only while it holds a
    // function.
    val lastAttempt = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Address and port survive recreation, unlike lastAttempt.
    val host = rememberSaveable { mutableStateOf("") }
    val port = rememberSaveable { mutableStateOf("") }
    // Rebuilt each composition from the current state. AnimatedContent below calls it with a mode.
    val content = ConnectModeContent(viewModel, context, s.visibleHosts, onPairTermux, state, lastAttempt, colors, host, port)

    // Keyed on connecting, so onConnect fires once each time connecting turns true, not on every
    // recomposition while it stays true.
    LaunchedEffect(s.connecting) { if (s.connecting) onConnect() }
    val saved = remember { mutableStateOf(emptyList<HostConfig>()) }
    // saved holds the previous remembered list, and a host missing from the new list means one was
    // forgotten. For example, [A, B] followed by [A] calls onClearSaved, while adding C does not.
    // On the first run saved is empty, which every list contains, so nothing fires.
    LaunchedEffect(s.remembered) {
        if (!s.remembered.containsAll(saved.value)) onClearSaved()
        saved.value = s.remembered
    }
    val onPermission = remember(viewModel) { ConnectScreenTermuxPermission(viewModel) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val activity = context as? Activity
        // The rationale flag is true only when the context is an Activity and Android reports that
        // a rationale should be shown. Any other context reports false.
        onPermission(granted, activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, TERMUX_PERMISSION))
    }
    // Each request the view model emits opens the system permission prompt. Collection restarts
    // only if the view model changes.
    LaunchedEffect(viewModel) { viewModel.permissionRequests.collect { permission.launch(TERMUX_PERMISSION) } }
    LifecycleResumeEffect(viewModel) {
        // Runs on every resume, not once, so the harness state is fresh whenever the screen
        // returns to the front.
        viewModel.checkHarness()
        // The block's last value must be the pause-or-dispose result, and this call supplies it
        // from the effect scope.
        ConnectScreenLoopbackWatchEffect(this, viewModel)
    }

    // Scrolls, so the whole form stays reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(DsSpacing.comfortable),
        verticalArrangement = Arrangement.spacedBy(DsSpacing.comfortable),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
            Text(stringResource(R.string.connect_title), color = colors.labelPrimary, style = DsType.hero26)
            Text(stringResource(R.string.connect_subtitle), color = colors.labelSecondary, style = DsType.std14)
        }
        // Shown only when the root passes a message.
        if (errorMessage != null) Text(errorMessage, color = colors.error, style = DsType.std14)
        Column {
            // The segment keys must match the mode strings compared below ("loopback", "relay"),
            // or those branches never match.
            DsSegmented(
                segments = listOf(
                    DsSegment("lan", stringResource(R.string.connect_mode_lan)),
                    DsSegment("loopback", stringResource(R.string.connect_mode_loopback)),
                    DsSegment("relay", stringResource(R.string.connect_mode_relay)),
                ),
                selected = s.mode,
                onSelect = remember(viewModel) { ConnectScreenSetMode(viewModel) },
                fill = true,
                equalWidth = true,
            )
            // The three flags mean: loopback chosen, relay chosen, and loopback chosen while
            // Termux is not installed.
            ConnectScreenModeHint(s.mode == "loopback", s.mode == "relay", s.mode == "loopback" && !s.termuxInstalled, colors).Content()
        }
        val stage = connectStageText(s.stage)
        val failure = s.failure
        // Progress takes precedence: while connecting or retrying, a failure held in state is not
        // shown.
        if (s.connecting || s.retrying) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Under the stage, the target being tried: the base URL when known, else the raw
                // attempted value, and no line when both are null.
                Column(Modifier.weight(1f)) {
                    if (stage != null) Text(stage, color = colors.labelSecondary, style = DsType.std14)
                    (s.attemptedBaseUrl ?: s.attempted)?.let { Text(it, color = colors.labelTertiary, style = DsType.caption12) }
                }
                DsButton(
                    text = stringResource(R.string.connect_cancel),
                    onClick = remember(viewModel) { ConnectScreenCancelConnect(viewModel) },
                    variant = DsButtonVariant.Ghost,
                    size = DsButtonSize.Small,
                )
            }
        } else if (failure != null) {
            Column(verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
                Text(connectFailureTitle(failure), color = colors.error, style = DsType.std14Strong)
                Text(connectFailureText(failure), color = colors.labelSecondary, style = DsType.std14)
                Row(horizontalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
                    // "Try again" appears only while an attempt is held to repeat.
                    lastAttempt.value?.let { retry ->
                        DsButton(stringResource(R.string.connect_try_again), retry, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
                    }
                    if (failure == ConnectFailure.Unauthenticated) {
                        DsButton(stringResource(R.string.connect_sign_in), remember(viewModel) { ConnectScreenOpenLoopbackSignIn(viewModel) }, size = DsButtonSize.Small)
                    }
                    if (failure == ConnectFailure.Pairing || failure == ConnectFailure.RelaySession) {
                        // Passing null means no discovered relay address goes to pairing.
                        DsButton(stringResource(R.string.connect_pair_again), { onPairTermux(null) }, size = DsButtonSize.Small)
                    }
                }
            }
        }
        // An action row for loopback mode only. It offers sign-in when the loopback harness needs
        // it and OK to acknowledge a failed harness control, and both buttons can appear together.
        if (s.mode == "loopback" && (s.loopback == LoopbackStatus.NeedsSignIn || s.harnessControl is HarnessControl.Failed)) {
            Row(horizontalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
                if (s.loopback == LoopbackStatus.NeedsSignIn) {
                    DsButton(stringResource(R.string.connect_sign_in), remember(viewModel) { ConnectScreenOpenLoopbackSignIn(viewModel) }, size = DsButtonSize.Small)
                }
                if (s.harnessControl is HarnessControl.Failed) {
                    DsButton(
                        stringResource(R.string.common_ok),
                        remember(viewModel) { ConnectScreenAcknowledgeHarness(viewModel) },
                        variant = DsButtonVariant.Ghost,
                        size = DsButtonSize.Small,
                    )
                }
            }
        }
        // The lambda uses AnimatedContent's mode, not s.mode, so the outgoing content keeps
        // drawing its old mode while the transition runs.
        AnimatedContent(targetState = s.mode, label = "connectMode") { mode ->
            with(content) { invoke(mode) }
        }
    }

    // Drawn after the column, outside the scroll, and only while the state says the dialog is
    // open.
    if (s.signInOpen) SignInDialog(viewModel, s)
}

/** Asks for the sign-in code the harness printed and trades it for a session. */
@Composable
private fun SignInDialog(viewModel: ConnectViewModel, s: ConnectUiState) {
    val colors = DsTheme.colors
    // Kept across recreation, but discarded when the dialog leaves composition, so a reopened
    // dialog starts empty.
    val code = rememberSaveable { mutableStateOf("") }
    val signIn = remember(viewModel) { ConnectScreenSignIn(viewModel) }
    // Dismissing from outside closes the dialog the same way as Cancel.
    DsDialog(title = stringResource(R.string.connect_sign_in_title), onDismiss = viewModel::closeSignIn) {
        Text(stringResource(R.string.connect_sign_in_body), color = colors.labelSecondary, style = DsType.std14)
        TextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.connect_sign_in_label)) },
            singleLine = true,
            colors = connectFieldColors(),
        )
        // Each SignInError maps to its own message, and the when is exhaustive.
        s.signInError?.let { error ->
            Text(
                stringResource(
                    when (error) {
                        SignInError.NoHost -> R.string.connect_sign_in_no_host
                        SignInError.Refused -> R.string.connect_sign_in_refused
                        SignInError.Unreachable -> R.string.connect_sign_in_unreachable
                    },
                ),
                color = colors.error,
                style = DsType.small13,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
            DsButton(stringResource(R.string.connect_cancel), viewModel::closeSignIn, variant = DsButtonVariant.Ghost)
            // The code is sent as typed, without trimming. The button is off while an exchange
            // runs or while the code is blank, so a second tap cannot start another exchange.
            DsButton(
                stringResource(R.string.connect_sign_in),
                { signIn(code.value) },
                enabled = !s.signingIn && code.value.isNotBlank(),
                variant = DsButtonVariant.Info,
            )
        }
    }
}
