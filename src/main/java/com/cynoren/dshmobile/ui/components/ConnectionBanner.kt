/*
 * Draws a warning-coloured strip across the full width, with the disconnection message and an
 * outlined retry button. It is marked as a polite live region so that screen readers announce new
 * messages.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** A full-width warning strip saying the connection is down, with a [connectLabel] button that calls [onRetry]. */
@Composable
fun ConnectionBanner(
    message: String,
    connectLabel: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DsTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(c.warnTertiary)
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.xsmall),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the message all the width the button does not use, so a long message
        // wraps instead of pushing the button off screen.
        Text(message, modifier = Modifier.weight(1f), color = c.warnText, style = DsType.small13)
        DsButton(connectLabel, onRetry, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
    }
}
