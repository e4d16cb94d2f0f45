/*
 * Shows a bottom sheet listing the host's agent presets as radio-style rows and lets the user
 * switch the session's preset. PresetsSheet handles the loading, empty and locked states, splits
 * presets into a system group and a user group, and draws each entry through PresetRow. Tapping an
 * enabled row launches selection on a coroutine scope tied to the sheet, and
 * selectPresetAndDismiss closes the sheet only after the store reports success. A row is enabled
 * only when the session is selectable and the preset is not broken.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.AgentPresetEntry
import com.cynoren.dshmobile.core.wire.dto.AgentPresetListValue
import com.cynoren.dshmobile.core.wire.dto.AgentPresetTrust
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.selectAgentPreset
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.launch

// Select an agent preset, then dismiss only if the selection succeeded.
internal suspend fun SessionStore.selectPresetAndDismiss(entry: AgentPresetEntry, onDismiss: () -> Unit) {
    // When selectAgentPreset returns false the sheet stays open, so the user still sees the list
    // and can try again.
    if (selectAgentPreset(entry.id)) onDismiss()
}

/**
 * The agent presets of the host, the system's first and then the user's, with the session's
 * [current] one marked. A preset can be chosen only while the session is [selectable] (it has not
 * started and the host lets sessions choose); a broken preset never.
 */
@Composable
internal fun PresetsSheet(
    presets: AgentPresetListValue?,
    current: String?,
    selectable: Boolean,
    store: SessionStore,
    onDismiss: () -> Unit,
) {
    // The scope is remembered with this composable, so a selection still running is cancelled if
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val c = DsTheme.colors
    DsBottomSheet(title = stringResource(R.string.presets_title), onDismiss = onDismiss) {
        // A null list means the presets have not arrived yet; return@DsBottomSheet ends only the
        // sheet content lambda, so the title still shows.
        if (presets == null) {
            Text(stringResource(R.string.common_loading), color = c.labelTertiary, style = DsType.std14)
            return@DsBottomSheet
        }
        if (presets.presets.isEmpty()) {
            Text(stringResource(R.string.presets_empty), color = c.labelTertiary, style = DsType.caption11)
            return@DsBottomSheet
        }
        // The warning sits above the list, but the rows are still drawn and only disabled through
        // the enabled flag below.
        if (!selectable) {
            Text(stringResource(R.string.presets_locked), color = c.warnText, style = DsType.small13)
        }
        // The 440dp cap makes a long list scroll inside the sheet instead of growing it.
        Column(
            Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
        ) {
            // Presets of unknown trust are listed with the user's.
            val (system, user) = presets.presets.partition { it.trust == AgentPresetTrust.SYSTEM }
            // Groups are drawn in a fixed order, system then user, and an empty group is skipped
            // so no header appears without rows; with only user presets, only the user header is
            // shown.
            listOf(R.string.presets_system to system, R.string.presets_user to user).forEach { (header, group) ->
                if (group.isEmpty()) return@forEach
                Text(
                    stringResource(header),
                    color = c.labelTertiary,
                    style = DsType.xsmall12,
                    modifier = Modifier.padding(start = DsSpacing.small, top = DsSpacing.small, bottom = DsSpacing.tiny),
                )
                // The label helper gets the whole list along with the id, and a null current
                // matches no entry, so no row is marked.
                group.forEach { entry ->
                    PresetRow(
                        entry = entry,
                        label = agentPresetLabel(entry.id, presets),
                        selected = entry.id == current,
                        enabled = selectable && entry.broken == null,
                        onSelect = { scope.launch { store.selectPresetAndDismiss(entry, onDismiss) } },
                    )
                }
            }
        }
    }
}

/**
 * Draws one preset; being selected changes the background, border and label colour and adds the
 * pill, and the RadioButton role lets accessibility services announce the row as one option in a
 * set.
 */
@Composable
private fun PresetRow(entry: AgentPresetEntry, label: String, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    val c = DsTheme.colors
    Surface(
        color = if (selected) c.accentTertiary else c.bgModulePlatform,
        shape = DsShapes.menu,
        border = if (selected) BorderStroke(1.dp, c.accent) else null,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // selectable comes before padding, so the padded area also takes taps, and the minimum
        // height keeps each row at least touch-target tall.
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(selected = selected, enabled = enabled, onClick = onSelect, role = Role.RadioButton)
                .heightIn(min = DsSpacing.touchTarget)
                .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Selected wins over disabled in the colour choice, so the current preset keeps
                // its accent even when the list is locked.
                Text(
                    label,
                    color = if (selected) c.accent else if (enabled) c.labelPrimary else c.labelTertiary,
                    style = DsType.std14Strong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The description line appears only when agentPresetDescription returns non-null,
                // and it is cut to two lines.
                agentPresetDescription(entry.id, entry.description)?.let {
                    Text(it, color = c.labelTertiary, style = DsType.caption11, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // broken holds the reason text, which follows the localized prefix and is not
                // limited in lines.
                entry.broken?.let {
                    Text(stringResource(R.string.presets_broken) + ": " + it, color = c.warnText, style = DsType.caption11)
                }
            }
            // The pill sits outside the weighted column, so the text takes the remaining width and
            // ellipsizes before reaching it.
            if (selected) DsPill(stringResource(R.string.presets_current), accent = true)
        }
    }
}
