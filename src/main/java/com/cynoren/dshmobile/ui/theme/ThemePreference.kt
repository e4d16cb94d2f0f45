package com.cynoren.dshmobile.ui.theme

/** Which palette [DshTheme] applies: the system's night mode, or always light or dark. */
enum class ThemePreference { SYSTEM, LIGHT, DARK }
