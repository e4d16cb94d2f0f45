/*
 * Draws a full-width rounded card as a Column whose modifier chain clips, fills, outlines,
 * optionally makes clickable and pads it, then places the caller's content inside.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme

/**
 * `<DsCard>` — a full-width block card with a layer-1 background and a
 * level-2 border. If `onClick` is supplied, the whole card is tappable.
 */
@Composable
fun DsCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(DsSpacing.tiny),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier sits outermost. Clipping before background keeps the fill inside the
    // rounded shape. Clickable comes before padding, so the whole card, padding included, takes
    // taps, and a null onClick adds an empty Modifier with no click handling.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(DsShapes.block)
            .background(DsTheme.colors.bgLayer1)
            .border(1.dp, DsTheme.colors.borderL2, DsShapes.block)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
        verticalArrangement = verticalArrangement,
    ) {
        // Content runs with a ColumnScope receiver, so children can use weight or alignment, and
        // the gaps between them follow verticalArrangement.
        content()
    }
}
