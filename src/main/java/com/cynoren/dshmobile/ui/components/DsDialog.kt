/*
 * Shows a modal card in a platform Dialog window with the app's card shape, colours and border.
 * The title sits above the caller's content, which is stacked with medium spacing. Only outside
 * taps and Back reach onDismiss.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * A modal dialog card: [title] on top, then [content] stacked below it. Tapping outside or Back
 * calls [onDismiss]; the content's own buttons decide everything else.
 */
@Composable
fun DsDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = DsTheme.colors
    // Dialog opens its own window, so this card is drawn above the whole screen whatever the
    // caller's layout.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(DsShapes.approvalCard)
                .background(c.bgLayer1)
                .border(1.dp, c.borderL2, DsShapes.approvalCard)
                .padding(DsSpacing.comfortable),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.medium),
        ) {
            // The title keeps the strong 14 style's weight but takes the font size of base16.
            Text(title, color = c.labelPrimary, style = DsType.std14Strong.copy(fontSize = DsType.base16.fontSize))
            // The content's children follow the title with DsSpacing.medium between them.
            content()
        }
    }
}
