/*
 * Holds one theme's colours as an immutable class of named Color tokens, plus derived properties
 * that expose existing tokens under other names. The getters are computed from the constructor
 * values on each read, so they always match the token they point to. status is a stored field
 * built once when the instance is created.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The colour tokens of one theme, copied from [DsDark] or [DsLight] by [DshTheme] and read
 * through [DsTheme.colors].
 */
class DsColors(
    val bgBase: Color,
    val bgLayer1: Color,
    val bgLayer2: Color,
    val bgLayer3: Color,
    val bgModulePlatform: Color,
    val borderL1: Color,
    val borderL2: Color,
    val borderL3: Color,
    val brandPrimary: Color,
    val onBrandPrimary: Color,
    val labelPrimary: Color,
    val labelSecondary: Color,
    val labelTertiary: Color,
    val labelCaption: Color,
    val labelDimmed: Color,
    val accent: Color,
    val onAccent: Color,
    val accentTertiary: Color,
    val accentHover: Color,
    val hover: Color,
    val hoverSolid: Color,
    val hoverAccent: Color,
    val active: Color,
    val dangerHover: Color,
    val buttonPrimaryHover: Color,
    val buttonPrimaryDimmed: Color,
    val buttonInfoFill: Color,
    val buttonInfoHover: Color,
    val error: Color,
    val errorSecondary: Color,
    val errorTertiary: Color,
    val success: Color,
    val successSecondary: Color,
    val successTertiary: Color,
    val warnLabel: Color,
    val warnText: Color,
    val warn: Color,
    val warnSecondary: Color,
    val warnTertiary: Color,
    val toastBg: Color,
    val tooltipBg: Color,
    val userBubble: Color,
    val userBubbleHighlight: Color,
    val composerCard: Color,
    val sidebar: Color,
    val sidebarNavActive: Color,
    val sidebarNavAccent: Color,
    val sidebarNavHover: Color,
    val tipSurface: Color,
    val codeBlockBg: Color,
    val codeBlockBanner: Color,
    val inlineCode: Color,
    val citation: Color,
    val markdownTag: Color,
    val overlayMask: Color,
) {
    // Names some callers read for tokens above.
    val red: Color get() = error
    // red, danger and signalDanger all resolve to error, so changing error recolours all three.
    val danger: Color get() = error
    val signalDanger: Color get() = error
    // white is fixed at Color.White in both themes and comes from no token.
    val white: Color get() = Color.White
    val accentText: Color get() = accent
    val labelNormal: Color get() = labelPrimary
    val textMuted: Color get() = labelTertiary
    // Built in the constructor and holding the same error colour that danger returns.
    val status: DsStatusColors = DsStatusColors(danger = error)
}
