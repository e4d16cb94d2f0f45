/*
 * Maps each tool kind to the icon its row draws; the when is exhaustive over the enum, so adding a
 * variant needs a new branch here.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.ui.graphics.vector.ImageVector
import com.cynoren.dshmobile.ui.components.FeatherIcons

/** The kind of work a tool call does, as the transcript draws it. */
enum class ToolRowVariant { Read, Write, Edit, Shell, Search, Web, Agent, Todo, List, Other }

/** The row icon of this kind of tool. */
fun ToolRowVariant.featherIcon(): ImageVector = when (this) {
    ToolRowVariant.Read -> FeatherIcons.eye
    ToolRowVariant.Write -> FeatherIcons.fileText
    ToolRowVariant.Edit -> FeatherIcons.edit3
    ToolRowVariant.Shell -> Icons.Outlined.Terminal
    ToolRowVariant.Search -> FeatherIcons.fileSearch
    ToolRowVariant.Web -> FeatherIcons.externalLink
    ToolRowVariant.Agent -> FeatherIcons.gitBranch
    ToolRowVariant.Todo -> FeatherIcons.checkSquare
    ToolRowVariant.List -> FeatherIcons.folder
    // Other uses the same layers icon as the multi-call group header.
    ToolRowVariant.Other -> FeatherIcons.layers
}
