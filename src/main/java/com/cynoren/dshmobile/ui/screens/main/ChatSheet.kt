package com.cynoren.dshmobile.ui.screens.main

/** The bottom sheets the chat screen opens over itself, one at a time. */
enum class ChatSheet { Models, History, Presets, Subagents, Commands }
