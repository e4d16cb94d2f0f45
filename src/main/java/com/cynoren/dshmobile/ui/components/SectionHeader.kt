/*
 * Lays out a section title and an optional action label in one full-width, vertically centred row.
 * The action is tappable only when both its text and a callback are given; with text alone it
 * shows as plain padded text.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import com.cynoren.dshmobile.ui.theme.DshTheme

/** Section label with an optional accent action on the right. */
@Composable
fun SectionHeader(title: String, action: String? = null, onActionClick: (() -> Unit)? = null) {
    val c = DsTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = DsType.std14Strong,
            color = c.labelSecondary,
            modifier = Modifier.weight(1f),
        )
        // With no action text, onActionClick is ignored and nothing is drawn on the right.
        if (action != null) {
            Text(
                action,
                style = DsType.small13Strong,
                color = c.accent,
                // A clickable action gets a pill-shaped touch target at least 36dp tall.
                modifier = if (onActionClick != null) {
                    // Clip comes before clickable so the press ripple stays inside the pill;
                    // wrapContentHeight centres the text within the 36dp minimum.
                    Modifier
                        .clip(DsShapes.pillFull)
                        .clickable(onClick = onActionClick)
                        .heightIn(min = 36.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .padding(horizontal = 12.dp)
                } else {
                    Modifier.padding(4.dp)
                },
            )
        }
    }
}

@Preview
@Composable
private fun SectionHeaderPreview() = DshTheme {
    // No callback is passed, so the preview shows the plain, non-clickable branch.
    SectionHeader("CATEGORIES", action = "Browse")
}
