/*
 * Describes one pickable row in a selection popup or step: enabled by default, with optional
 * detail and badge.
 */
package com.cynoren.dshmobile.ui.screens.main.commands

data class SelectOption(
    val id: String,
    val label: UiText,
    val detail: UiText? = null,
    val badge: String? = null,
    val enabled: Boolean = true,
)
