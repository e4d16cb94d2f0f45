/*
 * Defines shared text styles as TextStyle constants with sizes and line heights in sp. Weight and
 * the monospace family are set only where a style needs them.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * DSH text styles, named by role and size in sp. Colours are left to the caller, who reads them
 * from [DsTheme.colors]. [codeFont] is the monospace family for code, paths and figures.
 */
object DsType {
    val codeFont: FontFamily = FontFamily.Monospace

    val hero26 = TextStyle(fontSize = 26.sp, lineHeight = 34.sp, fontWeight = FontWeight.SemiBold)
    val base16 = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
    val body15 = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val bubbleText = TextStyle(fontSize = 15.sp, lineHeight = 23.sp)
    val std14 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    /**
     * The strong variants copy their base style, so a size change to std14 or small13 carries over
     * and only the weight differs.
     */
    val std14Strong = std14.copy(fontWeight = FontWeight.SemiBold)
    val small13 = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val small13Strong = small13.copy(fontWeight = FontWeight.Medium)
    val std12 = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
    val xsmall12 = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)
    /**
     * caption12 matches xsmall12 in size and line height but keeps the default weight.
     */
    val caption12 = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val caption11 = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)
    val micro10 = TextStyle(fontSize = 10.sp, lineHeight = 13.sp)
    /**
     * codeFont is declared first, so it is already set when these styles read it during object
     * initialisation.
     */
    val monoUi = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontFamily = codeFont)
    val statsText = TextStyle(fontSize = 11.sp, lineHeight = 15.sp, fontFamily = codeFont)
}
