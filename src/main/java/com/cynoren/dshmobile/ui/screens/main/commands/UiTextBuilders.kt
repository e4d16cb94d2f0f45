package com.cynoren.dshmobile.ui.screens.main.commands

/** [res] builds text from a string resource, [ui] wraps a literal. */
fun String.ui(): UiText = UiText.Literal(this)

/**
 * The vararg args become a List; with no args the list is empty.
 */
fun res(id: Int, vararg args: Any): UiText = UiText.Res(id, args.toList())
