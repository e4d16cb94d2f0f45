package com.cynoren.dshmobile.ui.screens.main

/** An `@` query: its [start] and [end] offsets and the [query] text. */
internal data class AtQuery(val start: Int, val end: Int, val query: String)
