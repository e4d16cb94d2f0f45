package com.cynoren.dshmobile.ui.screens.main

/** Returns `null` for any item. */
val ChatTranscriptNullKey: (Any?) -> Any? = { null }
