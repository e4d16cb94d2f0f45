/*
 * Aligns a rounded bubble for a user message to the end edge of its row.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The user's message as a bubble at the trailing edge, at most 85 % of the width. */
@Composable
fun UserBubble(text: String, modifier: Modifier = Modifier) {
    val c = DsTheme.colors
    // Filling the width makes maxWidth the parent's width, and the 85 % cap is taken from it: in a
    // 400 dp list the bubble is at most 340 dp wide.
    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Box(
            Modifier
                .widthIn(max = maxWidth * 0.85f)
                .clip(DsShapes.block)
                .background(c.userBubble)
                .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
        ) {
            Text(text, color = c.labelPrimary, style = DsType.bubbleText)
        }
    }
}
