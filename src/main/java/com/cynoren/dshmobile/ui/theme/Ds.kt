/*
 * Holds the app's colour constants as plain read-only vals on one object, grouped into named ramps
 * by hue. Each is a Color built from a 32-bit ARGB literal whose top byte is 0xFF, so every entry
 * is fully opaque. Nothing here changes at runtime.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The raw DSH palette that [DsDark] and [DsLight] read their tokens from: a blue-grey "bluish"
 * ramp from 00 (near white) to 1000 (near black), the deepseek brand blue, and the red, green and
 * amber signal ramps. The meter colours key the context meter's three segments.
 */
object Ds {
    val bluish00: Color = Color(0xFFFAFBFC)
    val bluish50: Color = Color(0xFFF2F4F7)
    val bluish60: Color = Color(0xFFEEF1F5)
    val bluish75: Color = Color(0xFFE8EBF0)
    val bluish100: Color = Color(0xFFE0E4EB)
    val bluish200: Color = Color(0xFFC8CED9)
    val bluish300: Color = Color(0xFFADB5C3)
    val bluish400: Color = Color(0xFF8D97A8)
    val bluish600: Color = Color(0xFF5E687B)
    val bluish700: Color = Color(0xFF4A5366)
    val bluish750: Color = Color(0xFF3E4657)
    val bluish800: Color = Color(0xFF313949)
    val bluish850: Color = Color(0xFF272E3C)
    val bluish875: Color = Color(0xFF212835)
    val bluish900: Color = Color(0xFF1B212C)
    val bluish950: Color = Color(0xFF13171F)
    val bluish1000: Color = Color(0xFF0B0E14)

    val deepseek100: Color = Color(0xFFE4EAFE)
    val deepseek200: Color = Color(0xFFC8D5FC)
    val deepseek400: Color = Color(0xFF7B96FA)
    val deepseek500: Color = Color(0xFF4D6BFE)
    val deepseek800: Color = Color(0xFF1F2B5C)

    val red50: Color = Color(0xFFFEF1F1)
    val red400: Color = Color(0xFFF25A5A)
    val red600: Color = Color(0xFFD92B2B)
    val red900: Color = Color(0xFF3D1618)

    val green100: Color = Color(0xFFDDF4E5)
    val green400: Color = Color(0xFF4CC97A)
    val green500: Color = Color(0xFF23A55A)
    val green900: Color = Color(0xFF11301F)

    val amber100: Color = Color(0xFFFCEFD4)
    val amber400: Color = Color(0xFFF5B94A)
    val amber500: Color = Color(0xFFE89C1A)
    val amber600: Color = Color(0xFFCC830E)
    val amber900: Color = Color(0xFF3B2A0D)

    /**
     * meterSystem is the only colour here that belongs to no ramp.
     */
    val meterSystem: Color = Color(0xFF9B8AFB)
    /**
     * These two reuse ramp entries instead of their own literals, so changing amber400 or
     * deepseek500 also recolours those meter segments.
     */
    val meterTools: Color = amber400
    val meterMessages: Color = deepseek500
}
