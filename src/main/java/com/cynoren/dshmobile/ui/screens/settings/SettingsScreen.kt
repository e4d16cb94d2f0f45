/*
 * Assembles the settings screen from the view model's flows and the session store's plugin list.
 * It draws a scrolling column of sections with a toast host over it, plus two overlays switched by
 * local flags: the disconnect dialog and the plugin manager. Section helpers receive the state
 * holders themselves, so they read and write the flags and settings directly. The harness section
 * and its plugin refresh appear only while the connection phase is not DISCONNECTED. The loopback
 * harness is probed once when the screen enters composition.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.data.plugins
import com.cynoren.dshmobile.data.refreshPlugins
import com.cynoren.dshmobile.ui.screens.main.PluginManagerScreen
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsToastHost
import com.cynoren.dshmobile.ui.components.SectionHeader
import com.cynoren.dshmobile.ui.components.rememberDsToast
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The app's settings, in sections; disconnecting also leaves the screen. */
@Composable
fun SettingsScreen(onBack: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    val colors = DsTheme.colors
    // These flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state.
    val settings = viewModel.settings.collectAsStateWithLifecycle()
    val connectionState = viewModel.connectionState.collectAsStateWithLifecycle()
    val harnessControl = viewModel.harnessControl.collectAsStateWithLifecycle()
    val loopback = viewModel.loopback.collectAsStateWithLifecycle()
    val store = rememberSessionStore()
    val plugins = store.plugins.collectAsStateWithLifecycle()
    // Both flags survive recomposition. Setting one to true draws its overlay after the Box.
    val showDisconnectDialog = remember { mutableStateOf(false) }
    val pluginsOpen = remember { mutableStateOf(false) }
    val toast = rememberDsToast()
    // Keyed on the view model, the probe runs on entering composition and again only if the view
    // model instance changes.
    LaunchedEffect(viewModel) { refreshLoopbackEffect(viewModel) }
    // System back leaves through the same callback as the back arrow.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(DsSpacing.comfortable),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), onBack)
                Text(stringResource(R.string.settings_title), color = colors.labelPrimary, style = DsType.base16)
            }
            SectionHeader(stringResource(R.string.settings_general))
            // The helper's result is itself a composable function, and the trailing call draws it
            // in place.
            SettingsSectionsContent(viewModel, settings)()
            SectionHeader(stringResource(R.string.settings_connection))
            ConnectionToggles(viewModel, connectionState, showDisconnectDialog, settings)
            SectionHeader(stringResource(R.string.settings_notifications))
            NotificationToggles(viewModel, settings)
            // Every phase other than DISCONNECTED, connecting included, shows the harness details
            // and the plugin row.
            if (connectionState.value.phase != ConnectionPhase.DISCONNECTED) {
                SectionHeader(stringResource(R.string.settings_harness))
                ConnectionInfoContent(colors, connectionState)()
                PluginsRow(colors, pluginsOpen, plugins)
                // The effect leaves composition with this branch, so each time the section
                // reappears after a disconnect the plugins are fetched again.
                LaunchedEffect(store) { store.refreshPlugins() }
            }
            // The harness card is drawn in every phase. It receives the current control and
            // loopback values and what acknowledgeHarnessControlReference builds from the view
            // model.
            HarnessControlCard(
                harnessControl.value,
                loopback.value,
                viewModel.termuxInstalled,
                acknowledgeHarnessControlReference(viewModel),
            )
            SectionHeader(stringResource(R.string.settings_data))
            // The confirmation texts are resolved here and handed over as plain strings for the
            // toast.
            ClearDataButtons(
                viewModel,
                toast,
                stringResource(R.string.settings_forget_hosts_done),
                stringResource(R.string.settings_clear_last_sessions_done),
            )
            SectionHeader(stringResource(R.string.settings_about))
            UpdateCheckSection(colors, viewModel, settings)
        }
        // Placed after the column inside the Box, the toast host draws over the scrolling content.
        DsToastHost(toast, Modifier.fillMaxWidth())
    }
    // The dialog lives while the flag is true, and dismissing it clears the flag. Its content also
    // receives the flag and onBack.
    if (showDisconnectDialog.value) {
        DsDialog(
            title = stringResource(R.string.settings_connection_disconnect_confirm),
            onDismiss = { showDisconnectDialog.value = false },
        ) {
            SettingsDisconnectDialogContent(viewModel, onBack, showDisconnectDialog, colors)
        }
    }
    // The plugin manager closes by clearing its flag. Opening a draft from it leaves the settings
    // screen through onBack.
    if (pluginsOpen.value) PluginManagerScreen(onClose = { pluginsOpen.value = false }, onDraftOpened = onBack)
}
