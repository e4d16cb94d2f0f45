/*
 * Renders one plugin bundle's details inside a column: its name, version, description, any load
 * error, an enable toggle, per-module rows, and update and remove actions. The composable keeps no
 * state of its own. Every user action writes into a MutableState passed in by the caller. Turning
 * on a missing bundle that has an install target only sets confirm. Other toggles run through
 * pluginManagerRun, report the result to the session's plugin operations for the host, and
 * increment revision.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ManagedPlugin
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.dto.PluginChangeResult
import com.cynoren.dshmobile.core.wire.dto.PluginInspection
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.core.wire.setBundleEnabled
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.ToggleRow
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.PluginBundleDetails(
    bundle: PluginBundle,
    busy: Boolean,
    confirm: MutableState<PluginInstallSubject?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    store: SessionStore,
    host: String?,
    offline: String?,
    spec: MutableState<String?>,
    registry: MutableState<String?>,
    inspection: MutableState<PluginInspection?>,
    installedVersion: MutableState<String?>,
    replacing: MutableState<String?>,
    installOpen: MutableState<Boolean>,
    remove: MutableState<PluginBundle?>,
    revision: MutableIntState,
    plugins: MutableState<List<ManagedPlugin>>,
) {
    Text(bundle.name.technicalDisplay(), color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
    bundle.version?.let { Text(it.technicalDisplay(), color = DsTheme.colors.labelSecondary, style = DsType.small13) }
    bundle.description?.let { Text(it, color = DsTheme.colors.labelSecondary, style = DsType.std14) }
    // The error's code is shown as a localized reason, followed by its diagnostic.
    bundle.error?.let {
        Text(stringResource(pluginReason(it.code)), color = DsTheme.colors.error, style = DsType.small13)
        FeatureDiagnostics(it.diagnostic)
    }
    // readOnlyReason serves two purposes: it becomes the toggle's hint and it disables the toggle.
    // Null means the bundle can be edited.
    val ableError = bundle.readOnlyReason?.let { stringResource(pluginReason(it)) }
    ToggleRow(
        title = bundle.name.technicalDisplay(), checked = bundle.enabled, hint = ableError,
        enabled = !busy && bundle.readOnlyReason == null,
        onToggle = {
            // A missing bundle has to be installed from the catalog before it can be enabled
            if (!bundle.enabled && bundle.availability == "missing" && bundle.installTarget != null) {
                // The toggle makes no server call on this path. It only hands catalogInstall's
                // subject to confirm.
                confirm.value = catalogInstall(bundle, true)
            } else pluginManagerRun(scope, store, host, offline, loading, error) {
                // The request sends the opposite of bundle.enabled as captured at composition, so
                // it flips whatever state was on screen when tapped.
                val result: PluginChangeResult = featureValue(store.featureCall(HarnessFeature.PLUGIN_MANAGEMENT, it) {
                    it.setBundleEnabled(bundle.name, !bundle.enabled)
                })
                // With a null host the result is not recorded, but revision is still incremented.
                if (host != null) store.pluginOperations.changed(host, result)
                revision.intValue++
            }
        },
    )
    bundle.rows.forEach { row ->
        val plugin = plugins.value.find { it.entryId == row.entryId }
        // Rows are matched to managed plugins by entryId. A row without a match shows only its
        // module name and has no toggle.
        if (plugin != null) {
            PluginToggle(plugin, busy, scope, loading, error, store, host, offline, revision)
        } else Text(row.moduleName.technicalDisplay(), color = DsTheme.colors.labelSecondary, style = DsType.small13)
    }
    // The action appears only when availability is not "installation" and the bundle is installed
    // or has an install target. A "missing" bundle gets the install label instead of the update
    // label.
    if (bundle.availability != "installation" && (bundle.installed || bundle.installTarget != null)) {
        FeatureAction(stringResource(if (bundle.availability == "missing") R.string.harness_install_update else R.string.ux_a_update), !busy, onClick = {
            val catalog = catalogInstall(bundle, bundle.enabled)
            if (catalog != null) confirm.value = catalog else {
                // When catalogInstall returns null, this prepares the manual install form. spec
                // falls back to the name, the registry is cleared, the old inspection is dropped,
                // and replacing is set only for installed bundles.
                spec.value = bundle.source ?: bundle.name
                registry.value = ""; inspection.value = null
                installedVersion.value = bundle.version
                replacing.value = bundle.name.takeIf { bundle.installed }
                installOpen.value = true
            }
        })
    }
    // Removal needs the bundle to be removable with no read-only reason. Clicking only stores the
    // bundle in remove.
    if (bundle.removable && bundle.readOnlyReason == null) {
        FeatureAction(stringResource(R.string.common_remove), !busy, onClick = { remove.value = bundle })
    }
}
