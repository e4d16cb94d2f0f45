/*
 * Draws a full-width rounded card in the first layer colour with a thin border, and stacks its
 * content in a column.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

/** A block card that groups rows edge to edge; the rows bring their own padding. */
@Composable
fun GroupedCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val c = DsTheme.colors
    // The clip comes before the background and the border, so the fill and the children stay
    // inside the block shape. The padding is vertical only, because the rows supply their own
    // horizontal inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(DsShapes.block)
            .background(c.bgLayer1)
            .border(1.dp, c.borderL2, DsShapes.block)
            .padding(vertical = DsSpacing.tiny),
        content = content,
    )
}
