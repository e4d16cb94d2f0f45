/*
 * Wraps Material3's ModalBottomSheet in the app's colours and shapes, opening it fully expanded.
 * Above the caller's content it can show a header row. The header's left column holds the title
 * with an optional badge and an optional subtitle, and the actions sit on the trailing edge. Any
 * dismissal gesture goes to onDismiss.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * A modal bottom sheet with an optional header: [title] with a [badge] pill (a count, say) and a
 * [subtitle] under it, and [actions] (icon buttons) at the trailing edge. Dragging it down,
 * tapping the scrim or Back calls [onDismiss]. The sheet opens fully expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DsBottomSheet(
    title: String?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badge: String? = null,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = DsTheme.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = c.bgLayer1,
        contentColor = c.labelPrimary,
        scrimColor = c.overlayMask,
    ) {
        // The padding leaves out the top so that content starts right under the sheet's own top
        // area. Header and content are spaced by DsSpacing.small.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DsSpacing.comfortable, end = DsSpacing.comfortable, bottom = DsSpacing.comfortable),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
        ) {
            // The header row appears only with a title or actions. A badge or subtitle given
            // without either is not drawn.
            if (title != null || actions != null) {
                // The minimum height keeps the header at 40dp whether or not the actions are
                // present.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 gives the title column all the width the actions leave.
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (title != null) {
                                // With weight and fill = false, a long title shrinks and ends in
                                // an ellipsis so the badge stays visible. A short title keeps its
                                // natural width, so the badge sits right next to it.
                                Text(
                                    title,
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = c.labelPrimary,
                                    style = DsType.std14Strong,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The badge can show without a title, and the spacer then comes before
                            // it.
                            if (badge != null) {
                                Spacer(Modifier.width(DsSpacing.small))
                                DsPill(text = badge)
                            }
                        }
                        if (subtitle != null) {
                            Text(subtitle, color = c.labelTertiary, style = DsType.caption11, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Actions are drawn after the weighted column, at the trailing edge.
                    actions?.invoke()
                }
            }
            // The caller's content runs inside the same Column, so its children get the same
            // spacing as the header.
            content()
        }
    }
}
