/*
 * Packages the chat input's captured state into a String-to-Unit function, so each invoke hands
 * all of it, plus the entered text, to onCommandEntered.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * The fields are fixed when the object is built, but State and MutableState fields are read
 * through their holders, so each call sees their values at that moment.
 */
class ChatScreenInputLambda(
    private val references: SnapshotStateList<ComposerReferenceUi>,
    private val scope: CoroutineScope,
    private val toast: Pair<State<String?>, Function1<String?, Unit>>,
    private val context: Context,
    private val firstState: State<Int>,
    private val secondState: State<Int>,
    private val inputState: MutableState<String>,
    private val draft: ComposerDraft,
    private val store: SessionStore,
    private val unknownCommand: String,
    private val commandFailed: String,
) : Function1<String, Unit> {
    override fun invoke(text: String) = onCommandEntered(this.references, this.scope, this.toast, this.context, this.firstState, this.secondState, this.inputState, this.draft, this.store, this.unknownCommand, this.commandFailed, text)
}
