package com.cynoren.dshmobile.ui.screens.main.commands

/**
 * One step of a selection popup. [load], when set, produces the step
 * that follows this one.
 */
data class SelectStep(
    val title: UiText,
    val options: List<SelectOption> = emptyList(),
    val note: UiText? = null,
    val load: (suspend () -> SelectStep)? = null,
    val onSelect: suspend (SelectOption) -> SelectStep,
)
