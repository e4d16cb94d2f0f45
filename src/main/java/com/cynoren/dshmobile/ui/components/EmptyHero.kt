/*
 * Renders a blank-state hero as one centered column that fades and rises into place, driven by a
 * single Animatable. EmptyHero stacks WhaleMark and the headline, and adds each optional piece
 * only when its parameter asks for it. Chip taps go back to the caller through onChipClick,
 * carrying that chip's text. The preview shows the headline-plus-subline case inside the app
 * theme.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * EmptyHero — blank-state screen composition: the whale mark, one sentence,
 * at most one muted line, an optional "Preview" badge and optional suggestion
 * chips. The whole hero enters with one emphasized translate+fade (360ms).
 */
@Composable
fun EmptyHero(
    headline: String,
    subline: String? = null,
    chips: List<String> = emptyList(),
    onChipClick: (String) -> Unit = {},
    showPreview: Boolean = false,
) {
    val colors = DsTheme.colors

    // remember keeps the same Animatable across recompositions, so a recomposition does not reset
    // progress to 0. The value runs from 0 (hidden) to 1 (settled).
    val arrival = remember { Animatable(0f) }
    // Keyed on Unit, the effect starts once each time EmptyHero enters composition, so the
    // entrance replays only after the hero leaves composition and returns.
    LaunchedEffect(Unit) {
        arrival.animateTo(1f, tween(360, easing = DsAnimations.emphasizedDecelerate))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Reading arrival.value inside the graphicsLayer block ties each animation frame
                // to the layer's properties, rather than recomposing the column's children.
                alpha = arrival.value
                // The offset shrinks linearly with progress: at 0 the column sits 12dp lower, at
                // 0.5 it is 6dp lower, and at 1 it is in place.
                translationY = (1f - arrival.value) * 12.dp.toPx()
            }
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        WhaleMark(modifier = Modifier.size(64.dp))
        Text(
            text = headline,
            style = DsType.hero26,
            color = colors.labelPrimary,
            textAlign = TextAlign.Center,
        )
        // A null subline leaves the Text out entirely, so spacedBy adds no 16dp gap for it.
        if (subline != null) {
            Text(
                text = subline,
                style = DsType.base16,
                color = colors.labelSecondary,
                textAlign = TextAlign.Center,
            )
        }
        if (showPreview) {
            // Small "Preview" badge on a tertiary-accent background with a 24dp radius.
            Text(
                text = "Preview",
                style = DsType.xsmall12.copy(color = colors.accent, fontFamily = DsType.codeFont),
                color = colors.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(colors.accentTertiary)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        if (chips.isNotEmpty()) {
            // FlowRow wraps chips onto lines, so long prompts never overflow the screen.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Each onClick lambda captures its own chip, so a tap reports that pill's text.
                // Duplicate strings produce separate pills that report the same value.
                for (chip in chips) {
                    DsPill(
                        text = chip,
                        onClick = { onChipClick(chip) },
                    )
                }
            }
        }
    }
}

/** The whale mark: the app icon in a tertiary-accent circle. */
@Composable
fun WhaleMark(modifier: Modifier = Modifier) {
    val colors = DsTheme.colors
    // The circle's size comes from the caller's modifier, which is 64dp in EmptyHero. clip comes
    // before background so the fill is drawn round.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colors.accentTertiary),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(100.dp),
        )
    }
}

@Preview
@Composable
private fun EmptyHeroPreview() {
    // DshTheme wraps the hero so that DsTheme.colors resolves in the preview. With no chips and
    // showPreview false, only the mark, headline and subline appear.
    DshTheme {
        EmptyHero(
            headline = "How can I help you today?",
            subline = "Connected to model: llama3:8b",
        )
    }
}
