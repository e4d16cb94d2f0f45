/*
 * DsButton picks a background and foreground color pair from the theme by variant. It then changes
 * those colors for the disabled or hovered state and takes its height, shape, padding, icon size
 * and text style from the size. A remembered interaction source is passed to a Material3 Surface,
 * which reports the hover and press states back, and those states drive the tint and the press
 * animation. Its layout either keeps a fixed single-line height or grows from a minimum touch
 * height when wrapping is allowed.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import com.cynoren.dshmobile.ui.theme.DshTheme

/*
 * Design-system button:
 *   - variant:  primary | info | ghost | outline | danger
 *   - size:     normal (height 36, horizontal padding 16, capsule shape)
 *             | small  (height 28, horizontal padding 12, small shape)
 *   - icon (start), disabled (dimmed, not clickable), hover (per-variant tint)
 *   - press-scale 0.95
 *
 * Purely presentational. `onClick` is called only when enabled.
 */
@Composable
fun DsButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    variant: DsButtonVariant = DsButtonVariant.Primary,
    size: DsButtonSize = DsButtonSize.Normal,
    icon: ImageVector? = null,
    /** When true, label wraps to multiple lines and the button grows to fit. */
    allowWrap: Boolean = false,
) {
    val c = DsTheme.colors
    // The Surface must receive this same instance, because the hover and press states read below
    // only change when the Surface reports interactions through it.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    // The target is 0.95 only while the button is pressed and enabled, so a disabled button never
    // shrinks even if a press is reported.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.95f else 1f,
        animationSpec = DsAnimations.pressScale,
        label = "buttonScale",
    )
    // Any size other than Normal, which means Small, takes the smaller height, padding, icon,
    // shape and text style.
    val normal = size == DsButtonSize.Normal

    // Per-variant surface colors.
    val (bg, fg) = when (variant) {
        DsButtonVariant.Primary ->
            c.brandPrimary to c.onBrandPrimary
        DsButtonVariant.Info ->
            c.buttonInfoFill to c.onAccent
        DsButtonVariant.Ghost ->
            Color.Transparent to c.labelPrimary
        DsButtonVariant.Outline ->
            Color.Transparent to c.labelPrimary
        DsButtonVariant.Danger ->
            c.error to Color.White
    }

    // Disabled and hover overrides per variant.
    var resolvedBg = bg
    var resolvedFg = fg
    // The disabled check comes first, so a disabled button ignores hover. Ghost and Outline use a
    // solid layer color because their background is transparent, and lowering the alpha of a
    // transparent color would still show nothing.
    if (!enabled) {
        resolvedBg = when (variant) {
            DsButtonVariant.Ghost, DsButtonVariant.Outline -> c.bgLayer2
            else -> bg.copy(alpha = 0.4f)
        }
    } else if (hovered) {
        resolvedBg = when (variant) {
            DsButtonVariant.Primary -> c.buttonPrimaryHover
            DsButtonVariant.Info -> c.buttonInfoHover
            DsButtonVariant.Ghost, DsButtonVariant.Outline -> c.hover
            // Danger has no hover token, so it mixes 15% black into the error color to darken it.
            DsButtonVariant.Danger -> lerp(c.error, Color.Black, 0.15f)
        }
    }

    // The dimmed foreground feeds both the icon tint and the text color, so both fade together.
    if (!enabled) resolvedFg = resolvedFg.copy(alpha = 0.5f)

    // In wrap mode the fixed 36/28 dp height becomes a minimum of the touch target, which lets the
    // button grow with a multi-line label.
    val baseModifier = if (allowWrap) {
        modifier.heightIn(min = DsSpacing.touchTarget)
    } else {
        modifier.height(if (normal) 36.dp else 28.dp)
    }
    // graphicsLayer scales only the drawing, so the press animation does not change the measured
    // size or move neighbouring layout.
    val finalModifier = baseModifier
        .graphicsLayer { scaleX = scale; scaleY = scale }

    val shape = if (normal) DsShapes.buttonCapsule else DsShapes.buttonSmall
    // Only Outline gets a border; every other variant passes null to the Surface.
    val border = if (variant == DsButtonVariant.Outline) BorderStroke(1.dp, c.borderL2) else null

    Surface(
        onClick = onClick,
        modifier = finalModifier,
        enabled = enabled,
        shape = shape,
        color = resolvedBg,
        contentColor = resolvedFg,
        border = border,
        interactionSource = source,
    ) {
        Row(
            modifier = if (allowWrap) {
                // In wrap mode the horizontal padding stays at 16 dp for both sizes, and vertical
                // padding keeps the text off the edges as the height grows.
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            } else {
                // fillMaxHeight makes the row span the fixed height, so CenterVertically centers
                // the content inside the whole button.
                Modifier.fillMaxHeight().padding(horizontal = if (normal) 16.dp else 12.dp)
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(if (normal) 16.dp else 14.dp),
                    tint = resolvedFg,
                )
                // The gap is added only when both an icon and text are shown, so an icon-only
                // button stays centered with no extra space.
                if (text.isNotEmpty()) Spacer(Modifier.width(6.dp))
            }
            // With empty text no Text is emitted, so the button can be icon-only.
            if (text.isNotEmpty()) {
                // The label is limited to one line unless allowWrap is set.
                Text(
                    text = text,
                    style = if (normal) DsType.std14Strong else DsType.small13Strong,
                    maxLines = if (allowWrap) Int.MAX_VALUE else 1,
                    color = resolvedFg,
                )
            }
        }
    }
}

/**
 * The preview shows every variant on a dark background, including an icon with each size and the
 * wrap mode.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0F1419)
@Composable
private fun DsButtonPreview() {
    DshTheme {
        Box(
            Modifier.background(MaterialTheme.colorScheme.surface).padding(16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DsButton("Save", onClick = {}, variant = DsButtonVariant.Primary, size = DsButtonSize.Normal)
                DsButton("Edit",  onClick = {}, variant = DsButtonVariant.Info,    size = DsButtonSize.Small, icon = Icons.Filled.Edit)
                DsButton("Ghost", onClick = {}, variant = DsButtonVariant.Ghost,   size = DsButtonSize.Small)
                DsButton("Out",   onClick = {}, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
                DsButton("Danger",onClick = {}, variant = DsButtonVariant.Danger,  size = DsButtonSize.Small)
                // This button uses the default Normal size with allowWrap, so it gets the
                // touch-target minimum height and 16 dp padding on all sizes.
                DsButton("Wrap", onClick = {}, variant = DsButtonVariant.Info, icon = Icons.Filled.Add, allowWrap = true)
            }
        }
    }
}
