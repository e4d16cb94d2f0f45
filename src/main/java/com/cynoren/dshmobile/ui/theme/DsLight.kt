/*
 * Holds the light theme's color tokens under the same property names as DsDark, each a Ds value or
 * a literal ARGB color. Unlike DsDark, whose layers use different Ds shades, bgLayer1 to bgLayer3
 * here are all opaque white over a Ds base.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light-theme DSH tokens.
 */
object DsLight {
    // Backgrounds
    val bgBase: Color = Ds.bluish00
    val bgLayer1: Color = Color(0xFFFFFFFF)
    val bgLayer2: Color = Color(0xFFFFFFFF)
    val bgLayer3: Color = Color(0xFFFFFFFF)
    val bgModulePlatform: Color = Ds.bluish60

    // Borders
    val borderL1: Color = Color(0x0A000000)
    /**
     * Borders are black that differs only in alpha: 0x0A (10/255, about 4%), 0x1A (26/255, about
     * 10%) and 0x1F (31/255, about 12%).
     */
    val borderL2: Color = Color(0x1A000000)
    val borderL3: Color = Color(0x1F000000)

    // Labels
    val brandPrimary: Color = Ds.bluish1000
    val onBrandPrimary: Color = Color(0xFFFFFFFF)
    val labelPrimary: Color = Ds.bluish1000
    val labelSecondary: Color = Ds.bluish700
    val labelTertiary: Color = Ds.bluish600
    val labelCaption: Color = Ds.bluish400
    val labelDimmed: Color = Ds.bluish200

    // Accent
    val accent: Color = Ds.deepseek500
    val onAccent: Color = Color(0xFFFFFFFF)
    val accentTertiary: Color = Ds.deepseek100
    val accentHover: Color = Ds.deepseek400

    // Overlays
    val hover: Color = Color(0x0F263148)
    val hoverSolid: Color = Ds.bluish75
    /**
     * hover, hoverAccent and active share the RGB 0x263148 and differ only in alpha: 0x0F (about
     * 6%), 0x24 (36/255, about 14%) and 0x1A (about 10%).
     */
    val hoverAccent: Color = Color(0x24263148)
    val active: Color = Color(0x1A263148)
    /**
     * The alpha is 0x0D, which is 13/255 or about 5%, so the tint is fainter than DsDark's 0x26.
     */
    val dangerHover: Color = Color(0x0DEC1313)

    // Buttons
    val buttonPrimaryHover: Color = Ds.bluish750
    val buttonPrimaryDimmed: Color = Ds.bluish100
    val buttonInfoFill: Color = Ds.deepseek500
    val buttonInfoHover: Color = Ds.deepseek400

    // Semantics
    val error: Color = Ds.red600
    val errorSecondary: Color = Ds.red400
    val errorTertiary: Color = Ds.red50
    val success: Color = Ds.green500
    val successSecondary: Color = Ds.green400
    val successTertiary: Color = Ds.green100
    val warnLabel: Color = Ds.amber600
    /**
     * This is an opaque literal (alpha 0xFF), while warnLabel uses amber600; in DsDark, both
     * tokens use amber600.
     */
    val warnText: Color = Color(0xFF9C5700)
    val warn: Color = Ds.amber500
    val warnSecondary: Color = Ds.amber400
    val warnTertiary: Color = Ds.amber100

    // Surfaces — chat extras
    val toastBg: Color = Ds.bluish800
    val tooltipBg: Color = Ds.bluish850
    val userBubble: Color = Ds.deepseek100
    val userBubbleHighlight: Color = Ds.deepseek200
    /**
     * This is opaque white, matching bgLayer1 to bgLayer3 rather than a Ds shade.
     */
    val composerCard: Color = Color(0xFFFFFFFF)
    val sidebar: Color = Ds.bluish50
    val sidebarNavActive: Color = Ds.bluish100
    val sidebarNavAccent: Color = Ds.deepseek100
    val sidebarNavHover: Color = Ds.bluish75
    val tipSurface: Color = Ds.bluish60
    val codeBlockBg: Color = Ds.bluish50
    val codeBlockBanner: Color = Ds.bluish50
    val inlineCode: Color = Ds.bluish100
    val citation: Color = Ds.bluish100
    val markdownTag: Color = Ds.bluish75

    // Overlay (for modal/menu backdrop)
    val overlayMask: Color = Color(0x3D000000)
}
