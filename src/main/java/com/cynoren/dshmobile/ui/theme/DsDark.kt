/*
 * Holds the dark theme's color tokens as fixed values, each either taken from Ds or written as a
 * literal ARGB color. Nothing is computed or mutable, and every property is set once when the
 * object is first accessed. DsDark and DsLight expose the same property names, so a token read
 * from one has a counterpart in the other.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark-theme DSH tokens.
 */
object DsDark {
    // Backgrounds
    val bgBase: Color = Ds.bluish950
    /**
     * The layers step from bluish875 through bluish850 to bluish800, and bgModulePlatform shares
     * bluish800 with bgLayer3.
     */
    val bgLayer1: Color = Ds.bluish875
    val bgLayer2: Color = Ds.bluish850
    val bgLayer3: Color = Ds.bluish800
    val bgModulePlatform: Color = Ds.bluish800

    // Borders — translucent white.
    val borderL1: Color = Color(0x0FFFFFFF)
    /**
     * Literal colors are 0xAARRGGBB, so the top byte is alpha: 0x1F gives white at 31/255, about
     * 12%, borderL3's 0x29 gives 41/255, about 16%, and borderL1's 0x0F gives 15/255, about 6%.
     */
    val borderL2: Color = Color(0x1FFFFFFF)
    val borderL3: Color = Color(0x29FFFFFF)

    // Labels
    val brandPrimary: Color = Ds.bluish50
    /**
     * brandPrimary and labelPrimary share bluish50, with a bluish1000 foreground on brand; DsLight
     * inverts this to bluish1000 with white on top.
     */
    val onBrandPrimary: Color = Ds.bluish1000
    val labelPrimary: Color = Ds.bluish50
    val labelSecondary: Color = Ds.bluish300
    val labelTertiary: Color = Ds.bluish400
    val labelCaption: Color = Ds.bluish600
    val labelDimmed: Color = Ds.bluish750

    // Accent (deepseek lift in dark)
    val accent: Color = Ds.deepseek400
    val onAccent: Color = Color(0xFFFFFFFF)
    val accentTertiary: Color = Ds.deepseek800
    val accentHover: Color = Ds.deepseek500

    // Overlays
    val hover: Color = Color(0x14FFFFFF)
    /**
     * This is a Ds value rather than a translucent literal like hover's 0x14 white (20/255, about
     * 8%).
     */
    val hoverSolid: Color = Ds.bluish850
    val hoverAccent: Color = Color(0x3DFFFFFF)
    val active: Color = Color(0x24FFFFFF)
    /**
     * The alpha is 0x26, which is 38/255 or about 15%, applied over the RGB 0xF25A5A.
     */
    val dangerHover: Color = Color(0x26F25A5A)

    // Buttons
    val buttonPrimaryHover: Color = Ds.bluish100
    val buttonPrimaryDimmed: Color = Ds.bluish750
    val buttonInfoFill: Color = Ds.deepseek400
    val buttonInfoHover: Color = Ds.deepseek500

    // Semantics
    val error: Color = Ds.red400
    val errorSecondary: Color = Ds.red400
    val errorTertiary: Color = Ds.red900
    val success: Color = Ds.green500
    val successSecondary: Color = Ds.green400
    val successTertiary: Color = Ds.green900
    val warnLabel: Color = Ds.amber600
    val warnText: Color = Ds.amber600
    val warn: Color = Ds.amber500
    val warnSecondary: Color = Ds.amber400
    val warnTertiary: Color = Ds.amber900

    // Surfaces — chat extras
    val toastBg: Color = Ds.bluish750
    val tooltipBg: Color = Ds.bluish750
    val userBubble: Color = Ds.bluish850
    val userBubbleHighlight: Color = Ds.bluish750
    val composerCard: Color = Ds.bluish850
    val sidebar: Color = Ds.bluish900
    val sidebarNavActive: Color = Ds.bluish750
    val sidebarNavAccent: Color = Ds.bluish800
    val sidebarNavHover: Color = Ds.bluish850
    val tipSurface: Color = Ds.bluish800
    val codeBlockBg: Color = Ds.bluish900
    val codeBlockBanner: Color = Ds.bluish875
    val inlineCode: Color = Ds.bluish850
    val citation: Color = Ds.bluish800
    val markdownTag: Color = Ds.bluish850

    // Overlay (for modal/menu backdrop)
    val overlayMask: Color = Color(0x80000000)
}
