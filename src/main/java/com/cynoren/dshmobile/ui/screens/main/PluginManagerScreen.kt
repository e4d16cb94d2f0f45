/*
 * Shows and edits the plugin setup of the active host: bundles, standalone plugins, install and
 * update requests, and the progress of running operations. If the store reports management as
 * unavailable, it shows only the read-only inventory. Otherwise one load effect fills the per-host
 * lists through `run`, which also carries every edit. Each edit increments `reload`, and that
 * re-runs the load. Installs always go through the `confirmSpec` dialog and
 * `store.pluginOperations`. The `pending` and `state` flows then drive the operation cards and
 * restart the load when a result or an unknown flag appears. State remembered with `activeHost` as
 * its key is dropped when the host changes.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.core.wire.inspectPlugin
import com.cynoren.dshmobile.core.wire.managedPlugins
import com.cynoren.dshmobile.core.wire.pluginBundles
import com.cynoren.dshmobile.core.wire.pluginRegistries
import com.cynoren.dshmobile.core.wire.removePluginBundle
import com.cynoren.dshmobile.core.wire.setBundleEnabled
import com.cynoren.dshmobile.core.wire.setPluginEnabled
import com.cynoren.dshmobile.core.wire.dto.ManagedPlugin
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.dto.PluginInspection
import com.cynoren.dshmobile.core.wire.dto.PluginRegistries
import com.cynoren.dshmobile.data.plugins
import com.cynoren.dshmobile.data.refreshPlugins
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.EmptyHero
import com.cynoren.dshmobile.ui.components.SectionHeader
import com.cynoren.dshmobile.ui.components.ToggleRow
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.screens.settings.PluginsSheet
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PluginManagerScreen(
    onClose: () -> Unit,
    onDraftOpened: () -> Unit = onClose,
) {
    val store = rememberSessionStore()
    // Only an explicit false selects the read-only path below, so a null availability still shows
    // the full manager.
    val available by store.pluginManagementAvailable.collectAsStateWithLifecycle()
    val inventory by store.plugins.collectAsStateWithLifecycle()
    // Without plugin management only the read-only inventory is shown.
    if (available == false) {
        inventory?.let { PluginsSheet(it, onClose) }
        // The effect is keyed on inventory, so the screen closes whenever there is no inventory to
        // show and stays open once one arrives.
        LaunchedEffect(inventory) {
            if (inventory == null) onClose()
        }
        // Nothing below composes on this path, so none of the manager's state, effects or dialogs
        // exist here.
        return
    }
    val connection by store.connectionState.collectAsStateWithLifecycle()
    // The host key is read directly rather than collected, and it is the key of most remembered
    // state below.
    val activeHost = store.activeHostKey
    val scope = rememberCoroutineScope()
    val rawState by store.pluginOperations.state.collectAsStateWithLifecycle()
    val pending by store.pluginOperations.pending.collectAsStateWithLifecycle()
    val agentPresets by store.agentPresets.collectAsStateWithLifecycle()
    var inventoryOpen by remember { mutableStateOf(false) }
    // Keyed on activeHost, so switching host discards lists, form text, open dialogs and errors,
    // while inventoryOpen and reload survive.
    var bundles by remember(activeHost) { mutableStateOf(emptyList<PluginBundle>()) }
    var standalone by remember(activeHost) { mutableStateOf(emptyList<ManagedPlugin>()) }
    var registries by remember(activeHost) { mutableStateOf<PluginRegistries?>(null) }
    var spec by remember(activeHost) { mutableStateOf("") }
    var registry by remember(activeHost) { mutableStateOf("") }
    var search by remember(activeHost) { mutableStateOf("") }
    var installOpen by remember(activeHost) { mutableStateOf(false) }
    var operationOpen by remember(activeHost) { mutableStateOf(false) }
    var installedVersion by remember(activeHost) { mutableStateOf<String?>(null) }
    var replacing by remember(activeHost) { mutableStateOf<String?>(null) }
    var inspection by remember(activeHost) { mutableStateOf<PluginInspection?>(null) }
    var confirmSpec by remember(activeHost) { mutableStateOf<PluginInstallSubject?>(null) }
    var confirmRemove by remember(activeHost) { mutableStateOf<PluginBundle?>(null) }
    var loading by remember(activeHost) { mutableStateOf(false) }
    var loaded by remember(activeHost) { mutableStateOf(false) }
    var error by remember(activeHost) { mutableStateOf<String?>(null) }
    // A plain counter: each increment changes a key of the load effect and so re-runs the full
    // load.
    var reload by remember { mutableIntStateOf(0) }
    // Busy while this screen loads or any operation for the active host is still running.
    val busy = loading || pending.any { it.host == activeHost && it.busy }
    val offline = stringResource(R.string.common_offline)
    val creatorDraft = stringResource(R.string.harness_creator_draft)
    // The store's latest operation counts only if it belongs to the active host; otherwise it is
    // null and another host's result is never shown here.
    val operation = rawState.takeIf { it.host == activeHost }

    // All loads and edits go through here, so loading and error are reset the same way each time.
    // With no client for the host, the call fails with the offline text. A load runs in its
    // effect's scope, so a newer load cancels it.
    fun run(launcher: CoroutineScope = scope, block: suspend (DshApiClient) -> Unit) {
        // Runs in the given scope, so a call made from the load effect is cancelled along with
        // that effect.
        launcher.launch {
            loading = true
            error = null
            try {
                // A missing client becomes an exception carrying the offline text, which the
                // handler below turns into the error message.
                block(store.apiForHost(activeHost) ?: throw IllegalStateException(offline))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a superseded load ends quietly instead of
                // showing as an error; the finally block still runs.
                throw e
            } catch (e: Exception) {
                // An exception without a message falls back to the offline text.
                error = e.message ?: offline
            } finally {
                // Runs on success, failure and cancellation alike, so loading never stays set
                // after a call ends.
                loading = false
            }
        }
    }

    @Composable
    fun Failure() {
        error?.let { message ->
            DsCard {
                Text(stringResource(R.string.ux_a_action_error), color = DsTheme.colors.error, style = DsType.std14)
                // Retry is disabled while busy; when enabled it re-runs the whole load rather than
                // the failed call.
                FeatureAction(stringResource(R.string.common_retry), !busy) { reload++ }
                if (inventory != null) {
                    FeatureAction(stringResource(R.string.settings_plugins_inventory)) { inventoryOpen = true }
                }
                // The raw exception message goes to diagnostics under the generic error text.
                FeatureDiagnostics(message)
            }
        }
    }

    @Composable
    fun PluginToggle(plugin: ManagedPlugin) {
        // The arguments are label, checked state, reason text and enabled flag; a plugin with a
        // read-only reason shows that reason and cannot be switched.
        ToggleRow(
            technicalDisplay(plugin.moduleName),
            plugin.enabled,
            plugin.readOnlyReason?.let { stringResource(pluginReason(it)) },
            !busy && plugin.readOnlyReason == null,
        ) {
            // Sends the inverse of the state shown, then reloads so the switch reflects what the
            // host reports.
            run { client ->
                featureValue(client.setPluginEnabled(plugin.entryId, !plugin.enabled))
                reload++
            }
        }
    }

    @Composable
    fun Operations() {
        // Cancel and dismiss need a request id, so for an operation without one those buttons do
        // nothing.
        pending.filter { it.host == activeHost }.forEach { saved ->
            DsCard {
                val subject = displaySubject(saved)?.let { technicalDisplay(it) }
                    ?: stringResource(R.string.ux_a_previous_install)
                Text(subject, color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
                if (saved.busy) {
                    FeatureProgress()
                    Text(stringResource(pluginPhase(saved.phase)), color = DsTheme.colors.labelSecondary, style = DsType.small13)
                    FeatureAction(stringResource(R.string.common_cancel)) {
                        if (activeHost != null) {
                            saved.requestId?.let { store.pluginOperations.cancel(activeHost, it) }
                        }
                    }
                }
                if (saved.unknown) {
                    Text(stringResource(R.string.ux_a_unknown), color = DsTheme.colors.warnText, style = DsType.small13)
                    FeatureAction(stringResource(R.string.ux_a_check_status)) {
                        // Resume is called even when the request id is null.
                        if (activeHost != null) scope.launch { store.pluginOperations.resume(activeHost, saved.requestId) }
                    }
                    FeatureAction(stringResource(R.string.harness_dismiss_unknown)) {
                        if (activeHost != null) {
                            saved.requestId?.let { store.pluginOperations.dismissUnknown(activeHost, it) }
                        }
                    }
                }
                // Only the non-null fields are joined, one per line, and a blank log is left out.
                FeatureDiagnostics(listOfNotNull(saved.requestId, saved.phase, saved.error, saved.log.takeIf { it.isNotBlank() }).joinToString("\n"))
            }
        }
        // The result card appears only once the current operation has a result.
        if (operation != null) {
            operation.result?.let { result ->
                DsCard {
                    val subject = displaySubject(operation)?.let { technicalDisplay(it) }
                        ?: stringResource(R.string.ux_a_previous_install)
                    Text(subject, color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
                    result.version?.let {
                        Text(technicalDisplay(it), color = DsTheme.colors.labelSecondary, style = DsType.small13)
                    }
                    // For example "restart-required" shows the restart text in the warning colour;
                    // any value not listed, including null, shows as failed.
                    val application = when (result.application) {
                        "overridden" -> R.string.harness_overridden
                        "applied" -> R.string.harness_applied
                        "cancelled" -> R.string.harness_cancelled
                        "restart-required" -> R.string.harness_restart
                        else -> R.string.harness_failed
                    }
                    Text(
                        stringResource(application),
                        color = if (result.application == "restart-required") DsTheme.colors.warnText else DsTheme.colors.labelSecondary,
                        style = DsType.std14,
                    )
                    result.error?.let {
                        Text(stringResource(pluginReason(it.code)), color = DsTheme.colors.error, style = DsType.small13)
                    }
                    // When approvalSubject returns a subject, the button opens the confirm dialog
                    // for it rather than installing at once.
                    approvalSubject(operation)?.let { subject ->
                        FeatureAction(stringResource(R.string.ux_a_approve_retry), !busy, DsButtonVariant.Primary) { confirmSpec = subject }
                    }
                    // Package output is cut to its last 8192 characters, and the log path is added
                    // only when that output was truncated.
                    FeatureDiagnostics(
                        listOfNotNull(
                            operation.requestId,
                            result.error?.code,
                            result.error?.diagnostic,
                            result.warnings.joinToString("\n").ifBlank { null },
                            result.packageResult?.output?.takeLast(8192),
                            result.packageResult?.takeIf { it.truncated }?.logPath,
                            operation.log.takeIf { it.isNotBlank() },
                        ).joinToString("\n"),
                    )
                }
            }
        }
    }

    // Re-runs on a host change, a connection phase change, each reload bump, and a new result or
    // unknown flag. For example, when an install finishes, its result goes from null to a value
    // and the lists reload.
    LaunchedEffect(activeHost, connection.phase, reload, operation?.result, operation?.unknown) {
        run(this) { client ->
            bundles = featureValue(client.pluginBundles())
            standalone = featureValue(client.managedPlugins())
            registries = featureValue(client.pluginRegistries())
            loaded = true
            // The read-only inventory in the store is refreshed after a successful load as well.
            store.refreshPlugins()
        }
    }
    LaunchedEffect(activeHost) {
        // Every host event triggers a reload; collection stops when the host changes or the screen
        // leaves.
        store.hostEvents.collect { reload++ }
    }

    // The refresh callback does nothing while busy.
    FeaturePage(stringResource(R.string.settings_plugins), onClose, { if (!busy) reload++ }) {
        FeatureField(search, { search = it }, R.string.plugins_search_hint, singleLine = true)
        // Opens a blank install form; replacing is null, so the request does not replace a bundle.
        FeatureAction(stringResource(R.string.harness_install_update), !busy, DsButtonVariant.Primary) {
            spec = ""
            registry = ""
            inspection = null
            installedVersion = null
            replacing = null
            installOpen = true
        }
        // The create action appears only if a preset with id "cordis" exists and is not marked
        // broken.
        if (agentPresets?.presets?.any { it.id == "cordis" && it.broken == null } == true) {
            FeatureAction(
                stringResource(if (loading) R.string.common_loading else R.string.harness_create_plugin),
                !busy,
            ) {
                // Goes through run, so a failed draft shows in the error card like any other call.
                run { openPluginDraft(activeHost, store, creatorDraft, onDraftOpened, offline) }
            }
        }
        if (loading) FeatureProgress()
        Failure()
        (pending.filter { it.host == activeHost } + listOfNotNull(operation?.takeIf { it.result != null })).forEach { saved ->
            DsCard(onClick = { operationOpen = true }) {
                val subject = displaySubject(saved)?.let { technicalDisplay(it) }
                    ?: stringResource(R.string.ux_a_previous_install)
                Text(subject, color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
            }
        }
        // Plugins that belong to a bundle are listed under that bundle only.
        val bundledIds = bundles.flatMap { bundle -> bundle.rows.mapNotNull { it.entryId } }.toSet()
        // An empty search matches every name, because contains of the empty string is true.
        val standaloneFiltered = standalone.filter {
            it.entryId !in bundledIds && it.moduleName.contains(search, ignoreCase = true)
        }
        // A bundle matches on its name, its description, or the module name of any of its rows.
        val bundleFiltered = bundles.filter { bundle ->
            bundle.name.contains(search, true) ||
                (bundle.description ?: "").contains(search, true) ||
                bundle.rows.any { it.moduleName.contains(search, true) }
        }
        // The empty message waits for a successful load; it says there are no plugins when the
        // search is blank and no matches otherwise.
        if (loaded && bundleFiltered.isEmpty() && standaloneFiltered.isEmpty()) {
            EmptyHero(stringResource(if (search.isBlank()) R.string.plugins_empty else R.string.harness_automation_no_matches))
        }
        // The first pass builds the installed section and the second the available one.
        listOf(true, false).forEach { selected ->
            val section = bundleFiltered.filter { (it.availability?.let { value -> value != "missing" } ?: it.installed) == selected }
            // The installed header also shows when only standalone plugins match.
            if (section.isNotEmpty() || (selected && standaloneFiltered.isNotEmpty()))
                SectionHeader(stringResource(if (selected) R.string.ux_a_installed else R.string.ux_a_available))
            // Standalone plugins are listed only in the installed section.
            if (selected) standaloneFiltered.forEach { plugin ->
                DsCard {
                    PluginToggle(plugin)
                }
            }
            section.forEach { bundle ->
                DsCard {
                    Text(technicalDisplay(bundle.name), color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
                    bundle.description?.let { Text(it, color = DsTheme.colors.labelSecondary, style = DsType.small13) }
                    // The bundle's switch, as in PluginBundleDetails: a missing bundle is installed from the catalog, switched on.
                    ToggleRow(
                        technicalDisplay(bundle.name),
                        bundle.enabled,
                        bundle.readOnlyReason?.let { stringResource(pluginReason(it)) },
                        !busy && bundle.readOnlyReason == null,
                    ) {
                        // Switching on a missing bundle that has an install target goes through
                        // the install confirmation; any other switch sets the bundle directly and
                        // then reloads.
                        if (!bundle.enabled && bundle.availability == "missing" && bundle.installTarget != null) confirmSpec = catalogInstall(bundle, true)
                        else run { client -> featureValue(client.setBundleEnabled(bundle.name, !bundle.enabled)); reload++ }
                    }
                    // A row shows a switch only if a loaded standalone plugin has the same entry
                    // id; other rows are skipped.
                    bundle.rows.forEach { row ->
                        standalone.firstOrNull { it.entryId == row.entryId }?.let { PluginToggle(it) }
                    }
                    // This branch uses the installed flag, not availability, so it can differ from
                    // the section the bundle is listed in.
                    if (bundle.installed) {
                        FeatureAction(stringResource(R.string.harness_install_update), !busy) {
                            spec = bundle.name
                            registry = ""
                            inspection = null
                            installedVersion = null
                            // Marks the request as replacing this bundle, which is passed on as
                            // replaces when confirmed.
                            replacing = bundle.name
                            installOpen = true
                        }
                        FeatureAction(stringResource(R.string.common_remove), !busy, DsButtonVariant.Danger) { confirmRemove = bundle }
                    } else {
                        FeatureAction(stringResource(R.string.harness_install_update), !busy, DsButtonVariant.Primary) {
                            // Installs by bundle name with no registry, after confirmation.
                            confirmSpec = PluginInstallSubject(bundle.name, null)
                        }
                    }
                }
            }
        }
    }
    // The operations page opens after any confirmed install, or when a summary card is tapped.
    if (operationOpen) {
        FeaturePage(stringResource(R.string.harness_install_update), { operationOpen = false }) {
            Operations()
        }
    }
    if (installOpen) {
        FeaturePage(stringResource(R.string.harness_install_update), { installOpen = false }) {
            // Editing the package or the registry clears the inspection, so it never describes
            // other input.
            FeatureField(spec, { spec = it; inspection = null }, R.string.harness_package, !busy, true, true)
            FeatureField(registry, { registry = it; inspection = null }, R.string.harness_registry, !busy, true, true)
            installedVersion?.let {
                Text(stringResource(R.string.ux_a_installed_version, technicalDisplay(it)), color = DsTheme.colors.labelSecondary, style = DsType.small13)
            }
            // Lists the configured registry (or the resolved one if none is set), then the
            // fallbacks, without duplicates; nothing is shown until registries are loaded.
            FeatureDiagnostics(
                registries?.let { configured ->
                    listOfNotNull(configured.registry ?: configured.resolved).plus(configured.fallbackRegistries).distinct()
                        .joinToString("\n", transform = ::technicalDisplay)
                },
            )
            FeatureAction(stringResource(R.string.harness_inspect), !busy && spec.isNotBlank()) {
                // The spec is trimmed, and a blank registry is sent as null.
                run { client -> inspection = featureValue(inspectPlugin(client, spec.trim(), registry.trim().ifBlank { null })) }
            }
            inspection?.let { current -> DsCard { InspectionDetails(current) } }
            FeatureAction(stringResource(R.string.harness_install_update), !busy && spec.isNotBlank(), DsButtonVariant.Primary) {
                // Installing still needs confirmation; replaces is non-null only when the form was
                // opened from an installed bundle.
                confirmSpec = PluginInstallSubject(spec.trim(), registry.trim().ifBlank { null }, replaces = replacing)
            }
            if (loading) FeatureProgress()
            Failure()
        }
    }
    if (inventoryOpen) inventory?.let { PluginsSheet(it) { inventoryOpen = false } }
    confirmSpec?.let { subject ->
        DsDialog(stringResource(if (subject.approvedBuilds == null) R.string.harness_install_update else R.string.ux_a_approve_retry), { confirmSpec = null }) {
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
            ) {
                Text(technicalDisplay(subject.target), color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
                subject.registry?.let { Text(technicalDisplay(it), color = DsTheme.colors.labelSecondary, style = DsType.small13) }
                subject.approvedBuilds?.forEach { Text(technicalDisplay(it), color = DsTheme.colors.labelPrimary, style = DsType.small13) }
            }
            // Closes the dialog and the form and opens the operations page; with no active host
            // the page opens but no install starts.
            FeatureAction(stringResource(if (subject.approvedBuilds == null) R.string.harness_install_update else R.string.ux_a_approve_retry), variant = DsButtonVariant.Primary, onClick = {
                confirmSpec = null
                installOpen = false
                operationOpen = true
                activeHost?.let {
                    // From here progress arrives through pluginOperations, not through run, so
                    // loading and error are not touched.
                    store.pluginOperations.install(it, subject.target, subject.registry, subject.approvedBuilds, subject.enabled, subject.saveExact, subject.replaces)
                }
            })
            FeatureAction(stringResource(R.string.common_cancel)) { confirmSpec = null }
        }
    }
    confirmRemove?.let { bundle ->
        DsDialog(stringResource(R.string.common_remove), { confirmRemove = null }) {
            Text(technicalDisplay(bundle.name), color = DsTheme.colors.labelPrimary, style = DsType.std14)
            FeatureAction(stringResource(R.string.common_remove), variant = DsButtonVariant.Danger) {
                confirmRemove = null
                // The dialog closes before the request starts; the lists reload only after the
                // removal succeeds.
                run { client -> featureValue(removePluginBundle(client, bundle.name)); reload++ }
            }
            FeatureAction(stringResource(R.string.common_cancel)) { confirmRemove = null }
        }
    }
}
