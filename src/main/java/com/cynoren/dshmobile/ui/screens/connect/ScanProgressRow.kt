/*
 * Shows a running scan as a caption with a probed/total count, a cancel button and a progress bar.
 * Before the first report the count is left off and the bar sits at zero.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.InlineProgressBar
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** A running scan: probes done out of the total (none yet while [progress] is null) and its cancel. */
@Composable
internal fun ScanProgressRow(progress: ScanProgress?, onCancel: () -> Unit) {
    val c = DsTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.connect_scan_progress) + (progress?.let { " ${it.probed}/${it.total}" } ?: ""),
                color = c.labelSecondary,
                style = DsType.small13,
                modifier = Modifier.weight(1f),
            )
            DsButton(
                text = stringResource(R.string.connect_cancel),
                onClick = onCancel,
                variant = DsButtonVariant.Ghost,
                size = DsButtonSize.Small,
            )
        }
        InlineProgressBar(
            progress = progress?.let { it.probed.toFloat() / it.total.coerceAtLeast(1) } ?: 0f,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
