/*
 * Pairs an optional language tag with display text, given as a literal label or string resource.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.annotation.StringRes

data class LanguageOption(val tag: String?, val label: String?, @StringRes val labelRes: Int? = null)
