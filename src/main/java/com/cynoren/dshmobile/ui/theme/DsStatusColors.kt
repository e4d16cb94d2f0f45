package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.graphics.Color

/** Signal colours grouped by meaning, read as `DsTheme.colors.status`. */
class DsStatusColors(val danger: Color)
