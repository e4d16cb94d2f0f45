package com.cynoren.dshmobile.ui.screens.main

/** Key of a transcript row in the lazy list, as given by [transcriptRowKey]. */
internal val ChatTranscriptRowKey: (TranscriptRow) -> Any = ::transcriptRowKey
