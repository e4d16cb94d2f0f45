package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyListState

/** Scroll to the first item of the transcript. */
internal suspend fun scrollChatToStart(listState: LazyListState) {
  // When far from the start, jump to item 6 without animation first so that the
  // final animated scroll to item 0 only covers a few rows.
  if (listState.firstVisibleItemIndex > JUMP_SNAP_ROWS) listState.scrollToItem(JUMP_SNAP_ROWS)
  // Also runs when already near the start, settling any partial offset at item 0.
  listState.animateScrollToItem(0)
}
