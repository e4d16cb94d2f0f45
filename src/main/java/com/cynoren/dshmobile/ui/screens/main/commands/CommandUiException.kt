package com.cynoren.dshmobile.ui.screens.main.commands

/** A failure that carries a [UiText] to show to the user. */
class CommandUiException(val text: UiText) : Exception()
