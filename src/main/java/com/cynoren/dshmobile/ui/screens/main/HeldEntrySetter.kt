package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import kotlin.Pair

/** Marks the given entry as the one currently held. */
internal class HeldEntrySetter(
    private val path: String,
    private val directory: Boolean,
    private val heldEntry: MutableState<Pair<String, Boolean>?>,
) : Function0<Unit> {
    override fun invoke() {
        // Stores the path paired with the directory flag captured at construction.
        heldEntry.value = path to directory
    }
}
