package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores `true` values; on `false`, stores in [followTail] whether [listState]
 * is at the tail of the transcript.
 */
internal class ChatTranscriptFollowTailCollector(private val listState: LazyListState, private val followTail: MutableState<Boolean>) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Only false values update followTail; true values leave it as it was.
    if (value) return
    followTail.value = isAtTail(listState)
  }
}
