package com.cynoren.dshmobile.ui.screens.main.commands

/**
 * A user-facing string the screen resolves: a string resource with its
 * format args [Res], a fixed text [Literal], or several of them [Lines].
 */
sealed interface UiText {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText
    data class Literal(val text: String) : UiText
    /**
     * Entries are UiText themselves, so a Lines can nest another Lines or mix resources with
     * literals.
     */
    data class Lines(val lines: List<UiText>) : UiText
}
