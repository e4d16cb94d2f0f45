package com.cynoren.dshmobile.ui.screens.main

/** What a copyable value of a tool call is. */
enum class ToolCopyKind { Command, Path, Link, Query, Output }

/** One value of a tool call that its hold menu offers to copy. */
data class ToolCopy(val kind: ToolCopyKind, val text: String)
