/*
 * Resolves dark or light mode from the preference, copies the matching palette object into a
 * DsColors, and derives a Material colour scheme from those tokens. In that scheme, surfaces step
 * up from bgLayer1 to bgLayer3 as containers rise, outlines take the border tokens, and scrim
 * takes the overlay mask. It then nests three providers: the DSH colours, the Material theme, and
 * a default content colour. The two dsColorsOf overloads copy all 55 tokens field by field by
 * name. DsColors has no default arguments, so a new token must be added to both overloads.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

/**
 * The app theme: applies the dark or light DSH palette, as [preference] asks (SYSTEM follows the
 * system's night mode), to [DsTheme.colors] and to the Material colour scheme under it, so
 * Material parts (text fields, sheets, menus) match the DSH surfaces.
 */
@Composable
fun DshTheme(
    preference: ThemePreference = ThemePreference.SYSTEM,
    content: @Composable () -> Unit,
) {
    // The when has no else branch, so a new ThemePreference value will not compile until it is
    // handled here. Only SYSTEM reads the device's night mode.
    val dark = when (preference) {
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    // Keyed on dark, a new DsColors is built only when the mode flips. Other recompositions reuse
    // the same instance, and the scheme below is keyed on that instance.
    val colors = remember(dark) { if (dark) dsColorsOf(DsDark) else dsColorsOf(DsLight) }
    // Material's own dark or light defaults, with every role the app's parts use taken from DSH.
    val scheme = remember(colors, dark) {
        (if (dark) darkColorScheme() else lightColorScheme()).copy(
            primary = colors.accent, onPrimary = colors.onAccent,
            primaryContainer = colors.accentTertiary, onPrimaryContainer = colors.accent,
            secondary = colors.labelSecondary, onSecondary = colors.bgBase,
            background = colors.bgBase, onBackground = colors.labelPrimary,
            surface = colors.bgLayer1, onSurface = colors.labelPrimary,
            surfaceVariant = colors.bgLayer2, onSurfaceVariant = colors.labelSecondary,
            surfaceContainer = colors.bgLayer1, surfaceContainerLow = colors.bgLayer1,
            surfaceContainerHigh = colors.bgLayer2, surfaceContainerHighest = colors.bgLayer3,
            outline = colors.borderL3, outlineVariant = colors.borderL2,
            error = colors.error, onError = colors.onAccent, scrim = colors.overlayMask,
        )
    }
    // The DSH colours are provided outermost, so everything inside reads them through
    // DsTheme.colors under the Material layers as well.
    CompositionLocalProvider(LocalDsColors provides colors) {
        MaterialTheme(colorScheme = scheme) {
            // Inside the Material theme, LocalContentColor is set to labelPrimary. Material Text
            // and Icon without an explicit colour then use the DSH primary label colour.
            CompositionLocalProvider(LocalContentColor provides colors.labelPrimary, content = content)
        }
    }
}

/** Copies the 55 tokens of [DsDark] into a [DsColors]. */
internal fun dsColorsOf(t: DsDark) = DsColors(
    bgBase = t.bgBase,
    bgLayer1 = t.bgLayer1,
    bgLayer2 = t.bgLayer2,
    bgLayer3 = t.bgLayer3,
    bgModulePlatform = t.bgModulePlatform,
    borderL1 = t.borderL1,
    borderL2 = t.borderL2,
    borderL3 = t.borderL3,
    brandPrimary = t.brandPrimary,
    onBrandPrimary = t.onBrandPrimary,
    labelPrimary = t.labelPrimary,
    labelSecondary = t.labelSecondary,
    labelTertiary = t.labelTertiary,
    labelCaption = t.labelCaption,
    labelDimmed = t.labelDimmed,
    accent = t.accent,
    onAccent = t.onAccent,
    accentTertiary = t.accentTertiary,
    accentHover = t.accentHover,
    hover = t.hover,
    hoverSolid = t.hoverSolid,
    hoverAccent = t.hoverAccent,
    active = t.active,
    dangerHover = t.dangerHover,
    buttonPrimaryHover = t.buttonPrimaryHover,
    buttonPrimaryDimmed = t.buttonPrimaryDimmed,
    buttonInfoFill = t.buttonInfoFill,
    buttonInfoHover = t.buttonInfoHover,
    error = t.error,
    errorSecondary = t.errorSecondary,
    errorTertiary = t.errorTertiary,
    success = t.success,
    successSecondary = t.successSecondary,
    successTertiary = t.successTertiary,
    warnLabel = t.warnLabel,
    warnText = t.warnText,
    warn = t.warn,
    warnSecondary = t.warnSecondary,
    warnTertiary = t.warnTertiary,
    toastBg = t.toastBg,
    tooltipBg = t.tooltipBg,
    userBubble = t.userBubble,
    userBubbleHighlight = t.userBubbleHighlight,
    composerCard = t.composerCard,
    sidebar = t.sidebar,
    sidebarNavActive = t.sidebarNavActive,
    sidebarNavAccent = t.sidebarNavAccent,
    sidebarNavHover = t.sidebarNavHover,
    tipSurface = t.tipSurface,
    codeBlockBg = t.codeBlockBg,
    codeBlockBanner = t.codeBlockBanner,
    inlineCode = t.inlineCode,
    citation = t.citation,
    markdownTag = t.markdownTag,
    overlayMask = t.overlayMask,
)

/** Copies the 55 tokens of [DsLight] into a [DsColors]. */
internal fun dsColorsOf(t: DsLight) = DsColors(
    bgBase = t.bgBase,
    bgLayer1 = t.bgLayer1,
    bgLayer2 = t.bgLayer2,
    bgLayer3 = t.bgLayer3,
    bgModulePlatform = t.bgModulePlatform,
    borderL1 = t.borderL1,
    borderL2 = t.borderL2,
    borderL3 = t.borderL3,
    brandPrimary = t.brandPrimary,
    onBrandPrimary = t.onBrandPrimary,
    labelPrimary = t.labelPrimary,
    labelSecondary = t.labelSecondary,
    labelTertiary = t.labelTertiary,
    labelCaption = t.labelCaption,
    labelDimmed = t.labelDimmed,
    accent = t.accent,
    onAccent = t.onAccent,
    accentTertiary = t.accentTertiary,
    accentHover = t.accentHover,
    hover = t.hover,
    hoverSolid = t.hoverSolid,
    hoverAccent = t.hoverAccent,
    active = t.active,
    dangerHover = t.dangerHover,
    buttonPrimaryHover = t.buttonPrimaryHover,
    buttonPrimaryDimmed = t.buttonPrimaryDimmed,
    buttonInfoFill = t.buttonInfoFill,
    buttonInfoHover = t.buttonInfoHover,
    error = t.error,
    errorSecondary = t.errorSecondary,
    errorTertiary = t.errorTertiary,
    success = t.success,
    successSecondary = t.successSecondary,
    successTertiary = t.successTertiary,
    warnLabel = t.warnLabel,
    warnText = t.warnText,
    warn = t.warn,
    warnSecondary = t.warnSecondary,
    warnTertiary = t.warnTertiary,
    toastBg = t.toastBg,
    tooltipBg = t.tooltipBg,
    userBubble = t.userBubble,
    userBubbleHighlight = t.userBubbleHighlight,
    composerCard = t.composerCard,
    sidebar = t.sidebar,
    sidebarNavActive = t.sidebarNavActive,
    sidebarNavAccent = t.sidebarNavAccent,
    sidebarNavHover = t.sidebarNavHover,
    tipSurface = t.tipSurface,
    codeBlockBg = t.codeBlockBg,
    codeBlockBanner = t.codeBlockBanner,
    inlineCode = t.inlineCode,
    citation = t.citation,
    markdownTag = t.markdownTag,
    overlayMask = t.overlayMask,
)
