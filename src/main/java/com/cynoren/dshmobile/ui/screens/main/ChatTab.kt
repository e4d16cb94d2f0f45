package com.cynoren.dshmobile.ui.screens.main

/** The chat screen's tabs, in the order the tab row shows them. */
enum class ChatTab { Chat, Trajectory }
