/*
 * Maps a tool name to a row variant by whole-word matching, checking the categories in a fixed
 * priority order.
 */
package com.cynoren.dshmobile.ui.screens.main

/**
 * The kind of a tool from its [name] (snake_case words such as `read_file`, `todo_write`,
 * `spawn_subagent`). The more specific words are tried first, so `todo_write` is a to-do list and
 * `web_search` a web tool, not a file write or a code search.
 */
fun classifyTool(name: String): ToolRowVariant {
    // Names are split on underscores, hyphens, dots and spaces, so "Read-File" becomes read and
    // file; matching is on whole words, so "readme" is not a read.
    val words = name.lowercase().split('_', '-', '.', ' ').filter { it.isNotEmpty() }
    fun has(vararg w: String) = words.any { it in w }
    return when {
        has("todo", "todos") -> ToolRowVariant.Todo
        has("web", "fetch", "url", "browse") -> ToolRowVariant.Web
        has("subagent", "agent", "task") -> ToolRowVariant.Agent
        has("edit", "replace", "patch", "apply") -> ToolRowVariant.Edit
        // "create_goal" skips Write here and, matching nothing later, ends up as Other.
        has("write", "create") && !has("goal", "schedule") -> ToolRowVariant.Write
        has("read", "view", "cat", "open") -> ToolRowVariant.Read
        has("grep", "glob", "search", "find") -> ToolRowVariant.Search
        has("bash", "shell", "exec", "command", "run", "background", "terminal") -> ToolRowVariant.Shell
        has("ls", "list", "tree", "dir") -> ToolRowVariant.List
        else -> ToolRowVariant.Other
    }
}
