/*
 * Draws a clickable row whose tap sets the caller-owned pluginsOpen flag to true, and below it a
 * loading label while the plugin inventory snapshot is still null.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.PluginInventorySnapshot
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

@Composable
internal fun PluginsRow(
    colors: DsColors,
    pluginsOpen: MutableState<Boolean>,
    plugins: State<PluginInventorySnapshot?>,
) {
    // Remembered without keys, so one handler is kept and writes the pluginsOpen passed on first
    // composition.
    val openPlugins = remember {
        { pluginsOpen.value = true }
    }
    // The whole row takes clicks and is at least one touch target tall.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = DsSpacing.touchTarget)
            .clickable(onClick = openPlugins),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all leftover width, pushing the arrow to the end.
        Text(
            text = stringResource(R.string.ux_a_manage_plugins),
            color = colors.labelSecondary,
            style = DsType.std14,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.labelTertiary,
        )
    }
    // Once any snapshot is set, even an empty one, the label goes away.
    if (plugins.value == null) {
        Text(
            text = stringResource(R.string.common_loading),
            color = colors.labelTertiary,
            style = DsType.small13,
        )
    }
}
