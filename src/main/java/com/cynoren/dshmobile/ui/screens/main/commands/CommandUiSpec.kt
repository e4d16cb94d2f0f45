package com.cynoren.dshmobile.ui.screens.main.commands

/**
 * How the gauge presents one entry. Two kinds: a plain action and a
 * popup selection.
 */
sealed interface CommandUiSpec {
    /** A chip tap that just runs. */
    data class Action(
        val run: suspend (CommandContext) -> Unit,
    ) : CommandUiSpec

    /** A chip tap that opens selection UI on the main screen.
     *  [options] supplies the list, [onSelect] decides what happens
     *  with the picked option, [empty] is shown when there is none. */
    data class PopupSelect(
        val options: suspend (CommandContext) -> List<SelectOption>,
        val onSelect: suspend (SelectOption, CommandContext) -> SelectStep,
        val empty: UiText? = null,
    ) : CommandUiSpec
}
