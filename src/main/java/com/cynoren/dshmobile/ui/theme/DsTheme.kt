/*
 * Supplies theme colours through a static composition local, which DshTheme sets and
 * DsTheme.colors reads. Because it is static, a new value recomposes the whole provided subtree,
 * not only the places that read it.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/** The colours [DshTheme] provides; outside a DshTheme they are the dark tokens. */
internal val LocalDsColors = staticCompositionLocalOf { dsColorsOf(DsDark) }

/** Reads the design tokens of the enclosing [DshTheme]. */
object DsTheme {
    val colors: DsColors
        @Composable
        @ReadOnlyComposable
        get() = LocalDsColors.current
}
