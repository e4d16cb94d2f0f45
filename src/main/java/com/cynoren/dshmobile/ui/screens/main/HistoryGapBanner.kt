package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The notice that the loaded history has gaps: events between the ones shown are missing. */
@Composable
fun HistoryGapBanner() {
    val c = DsTheme.colors
    Row(
        Modifier.fillMaxWidth().background(c.tipSurface).padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(FeatherIcons.info, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.warnText)
        Text(
            stringResource(R.string.harness_history_limited),
            Modifier.padding(start = DsSpacing.small),
            color = c.warnText,
            style = DsType.small13,
        )
    }
}
