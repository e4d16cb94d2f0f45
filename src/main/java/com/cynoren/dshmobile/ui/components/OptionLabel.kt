package com.cynoren.dshmobile.ui.components

/**
 * Display text of an option together with whether it is the recommended one.
 */
data class OptionLabel(val display: String, val recommended: Boolean)
