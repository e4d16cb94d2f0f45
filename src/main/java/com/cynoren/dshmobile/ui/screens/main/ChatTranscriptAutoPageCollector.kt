package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives `(index, inProgress)` pairs and calls [onLoadOlder] once the index is 2 or less.
 * While `inProgress` is false, it loads at most as long as [autoPages] is below 1,
 * counting each such load in [autoPages].
 */
internal class ChatTranscriptAutoPageCollector(private val onLoadOlder: () -> Unit, private val autoPages: MutableIntState) : FlowCollector<Pair<Int, Boolean>> {
  override suspend fun emit(value: Pair<Int, Boolean>) {
    val (index, inProgress) = value
    if (index > 2) {
      return
    }
    // While inProgress, every emission at index 2 or less loads, uncapped and uncounted.
    if (!inProgress) {
      // At most one automatic load while not in progress.
      if (autoPages.intValue >= MAX_AUTO_PAGES) {
        return
      }
      // autoPages is never reset here, so after one counted load, later idle emissions load
      // nothing.
      autoPages.intValue = autoPages.intValue + 1
    }
    onLoadOlder()
  }
}
