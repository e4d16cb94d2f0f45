/*
 * Renders the body of the connection screen for one of three mode strings. "loopback" shows a card
 * for this phone; any other mode shows the remembered and discovered host lists, followed by a
 * pairing call-to-action in "relay" or a manual host and port form otherwise. The instance carries
 * the view model, the shared UI state and the host and port MutableStates, and the composable
 * invoke extension reads them on each recomposition and routes taps to view model calls.
 * Connection starts pass through attempt, which stores the action in lastAttempt before running it
 * so that whoever holds that state can repeat it. Manual entry passes through connectManual, which
 * hands pairing payloads to onPair and everything else to the view model.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.core.wire.PairingPayloadResult
import com.cynoren.dshmobile.core.wire.RelayPairing
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.SectionHeader
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType
import androidx.compose.ui.res.stringResource

/**
 * The content of each mode of the connection screen ("loopback", LAN and "relay"), animated on the swap.
 * Groups the handlers used in the invocation and exposes `invoke(AnimatedContentScope, mode)`.
 */
internal class ConnectModeContent(
    private val viewModel: ConnectViewModel,
    private val context: Context,
    private val paired: List<HostConfig>,
    private val onPair: (String?) -> Unit,
    private val state: State<ConnectUiState>,
    private val lastAttempt: MutableState<(() -> Unit)?>,
    private val colors: DsColors,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
) {
    /** Records the action as the last attempt and runs it. */
    private fun attempt(action: () -> Unit) {
        // Assigned before the call, so lastAttempt already holds the action even if running it
        // throws.
        lastAttempt.value = action
        action()
    }

    /** A pairing payload or link in the host field opens pairing with it; any other text is dialled as an address. */
    private fun connectManual() {
        // The payload check runs on the raw field text but onPair receives it trimmed, while the
        // manual connect passes both raw field strings as they are.
        if (RelayPairing.parsePayload(host.value) is PairingPayloadResult.Valid) onPair(host.value.trim())
        else attempt { viewModel.connectManual(host.value, port.value) }
    }

    /**
     * As an operator extension on AnimatedContentScope, the instance can be called like a
     * function, as content(mode), inside an AnimatedContent lambda whose receiver is that scope.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(mode: String) {
        // Modes are matched as exact strings; any other value leaves both flags false and gets the
        // LAN layout.
        val relay = mode == "relay"
        val local = mode == "loopback"
        Column(
            verticalArrangement = Arrangement.spacedBy(DsSpacing.comfortable),
            horizontalAlignment = Alignment.Start,
        ) {
            // The card of this phone itself (Termux).
            if (local) {
                // Each callback is wrapped in remember keyed on viewModel, so the card receives
                // the same lambda instances across recompositions instead of fresh method
                // references each time.
                ThisPhoneCard(
                    state.value,
                    remember(viewModel) { viewModel::setLoopbackPort },
                    remember(viewModel) { { attempt(viewModel::connectLoopback) } },
                    remember(viewModel) { viewModel::setupTermux },
                    remember(viewModel) { viewModel::startHarness },
                    remember(viewModel) { viewModel::stopHarness },
                    remember(viewModel) { viewModel::saveLoopbackSettings },
                    remember(viewModel, context) {
                        {
                            // A null intent does nothing, and runCatching swallows any failure
                            // from startActivity, such as no matching activity, instead of letting
                            // it crash the composition callback; context is a remember key because
                            // this lambda captures it.
                            val intent = viewModel.openTermuxIntent()
                            if (intent != null) runCatching { context.startActivity(intent) }
                        }
                    },
                    remember(viewModel) { viewModel::checkHarness },
                )
            }
            // Paired hosts: in LAN always shown (with a hint when there are none); in
            // relay, only when there are some.
            if (!local && (paired.isNotEmpty() || !relay)) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SectionHeader(
                        title = stringResource(
                            if (relay) R.string.connect_relay_remembered
                            else R.string.connect_remembered,
                        ),
                    )
                    // Only reachable in LAN, because the enclosing condition hides the whole
                    // section in relay when the list is empty.
                    if (paired.isEmpty()) {
                        Text(
                            text = stringResource(R.string.connect_remembered_empty),
                            color = colors.labelCaption,
                            style = DsType.std14,
                        )
                    } else {
                        paired.forEach { config ->
                            val status = state.value.recentStatus[config.authority]
                            // The remember keys include config, so when the list changes and a
                            // slot holds a different host, it gets a fresh lambda instead of one
                            // still bound to the old config.
                            RecentHarnessCard(
                                config = config,
                                status = status,
                                onConnect = remember(config, viewModel) {
                                    { attempt { viewModel.connectTo(config) } }
                                },
                                onForget = remember(config, viewModel) { { viewModel.forget(config) } },
                            )
                        }
                    }
                }
            }
            if (!local) {
            Column(
                verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // The scan action is the same call in both modes; only the header and action
                // labels differ.
                SectionHeader(
                    title = stringResource(
                        if (relay) R.string.connect_relay_discovered
                        else R.string.connect_discovered,
                    ),
                    action = stringResource(
                        if (relay) R.string.connect_relay_scan else R.string.connect_scan,
                    ),
                    onActionClick = remember(viewModel) { { viewModel.scan() } },
                )
                // Reading state.value during composition makes this block recompose whenever the
                // UI state changes, so the list, progress and hint follow the scan as it runs.
                val discovered = state.value.unknownDiscovered
                // The progress row appears whenever a scan is running, whether or not results
                // exist, so it can sit above cards already found.
                if (state.value.scanning) {
                    ScanProgressRow(
                        progress = state.value.scanProgress,
                        onCancel = remember(viewModel) { { viewModel.cancelScan() } },
                    )
                }
                if (discovered.isEmpty()) {
                    // The hint appears only in LAN when no scan is running; in relay an empty list
                    // shows nothing at all.
                    if (!state.value.scanning && !relay) {
                        Text(
                            text = stringResource(R.string.connect_discovered_hint),
                            color = colors.labelCaption,
                            style = DsType.std14,
                        )
                    }
                } else {
                    // Inside this lambda, host is the discovered entry and shadows the class's
                    // host text state, so host.isRelay and host.baseUrl below refer to the
                    // discovered entry.
                    discovered.forEach { host ->
                        DiscoveredHarnessCard(
                            host = host,
                            onUse = remember(host, onPair, viewModel) {
                                {
                                    // A discovered relay goes through the pairing flow.
                                    if (host.isRelay) onPair(host.baseUrl)
                                    else attempt { viewModel.connectDiscovered(host) }
                                }
                            },
                        )
                    }
                }
            }
            } // end of the non-loopback block (discovered)
            // Relay mode has no manual form; pairing replaces it, and hasRemembered tells the
            // call-to-action whether remembered hosts are already listed above.
            if (relay) {
                // Relay mode: an invitation to pair in place of the manual entry.
                PairCallToAction(
                    hasRemembered = paired.isNotEmpty(),
                    onPair = remember(onPair) { { onPair(null) } },
                )
            } else if (!local) {
            // Manual entry of host and port.
            Column(
                verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeader(title = stringResource(R.string.connect_manual_title))
                // The host field takes weight 1f and the port a fixed width, so only the host
                // grows with the screen.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The clipboard is captured during composition and read only when the paste
                    // icon is tapped. A non-blank text, trimmed, replaces the whole host value;
                    // otherwise the field stays as it is.
                    val clipboard = LocalClipboardManager.current
                    // Edits write straight into the shared host state, which the paste button and
                    // connectManual also read and write, so the three stay in step.
                    TextField(
                        value = host.value,
                        onValueChange = { host.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(stringResource(R.string.connect_host_label)) },
                        placeholder = { Text(stringResource(R.string.connect_host_hint)) },
                        trailingIcon = {
                            // Pastes the clipboard content into the host field.
                            ConnectScreenPasteButton(clipboard, host, colors).Content()
                        },
                        singleLine = true,
                        colors = connectFieldColors(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Go,
                            autoCorrectEnabled = false,
                        ),
                        keyboardActions = KeyboardActions(
                            onGo = {
                                if (host.value.isNotBlank() && !state.value.connecting) {
                                    // The same guard as the button's enabled condition, so
                                    // pressing Go on the keyboard cannot start a connection the
                                    // button would refuse.
                                    connectManual()
                                }
                            },
                        ),
                    )
                    // The port field that follows keeps only digit characters, so typing "80a8"
                    // stores "808"; it can also be left empty, and the empty string is passed on
                    // as is.
                    Spacer(Modifier.width(DsSpacing.compact))
                    // A fixed width for the port; the host takes the rest of the row.
                    TextField(
                        value = port.value,
                        onValueChange = { port.value = it.filter { ch -> ch.isDigit() } },
                        modifier = Modifier.width(92.dp),
                        label = { Text(stringResource(R.string.connect_port_label)) },
                        singleLine = true,
                        colors = connectFieldColors(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Go,
                        ),
                        keyboardActions = KeyboardActions(
                            onGo = {
                                if (host.value.isNotBlank() && !state.value.connecting) {
                                    // Identical to the host field's Go handler, so pressing Go in
                                    // either field starts the same connection.
                                    connectManual()
                                }
                            },
                        ),
                    )
                }
                Text(
                    text = stringResource(R.string.connect_manual_paste_hint),
                    color = colors.labelTertiary,
                    style = DsType.caption11,
                )
                // Enabled is recomputed on each recomposition: a blank host or a connection in
                // progress disables it. Unlike the Go handlers, onClick does not repeat the check
                // itself.
                DsButton(
                    text = stringResource(R.string.connect_button),
                    onClick = { connectManual() },
                    enabled = !state.value.connecting && host.value.isNotBlank(),
                    variant = DsButtonVariant.Info,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            } // end of the manual block (LAN)
        }
    }
}
