/*
 * Finds the files a finished turn changed and shows them as a row of tappable chips. changedFiles
 * first collects the ids of the turn's non-error tool results. It then keeps that turn's calls
 * whose id is in that set and whose tool name classifies as Write or Edit, and reads a path from
 * each call's JSON arguments. ChangedFilesRow memoizes that list per nodes and turn, and shows a
 * count header with one chip per path. Holding a chip stores its path in local state, which shows
 * FileHoldMenu until the menu's dismiss callback clears it.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.core.wire.wireJson
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.components.LocalFileOpener
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// Summary of files touched in one finished turn, derived purely from already-received
// session nodes.

/**
 * The distinct `file_path`/`path` arguments of the turn's SUCCESSFUL edit/write calls,
 * in first-seen order. Failed calls are excluded.
 */
internal fun changedFiles(nodes: List<ChatNode>, turn: Int): List<String> {
    // Results are gathered first so that a call counts only when its matching result exists and is
    // not an error. A call with no result yet, or with an error result, is left out.
    val okCallIds: Set<String> = nodes.asSequence()
        .filterIsInstance<ToolResultNode>()
        .filter { it.turn == turn && !it.isError }
        .mapTo(HashSet()) { it.callId }
    // Order follows the calls' order in nodes, and distinct keeps the first occurrence of each
    // path. For example, edits of a, b and a again yield [a, b].
    return nodes.asSequence()
        .filterIsInstance<ToolCallNode>()
        .filter { it.turn == turn && it.callId in okCallIds }
        .filter {
            when (classifyTool(it.name)) {
                ToolRowVariant.Write, ToolRowVariant.Edit -> true
                else -> false
            }
        }
        .mapNotNull { it.arguments.changedPath() }
        .distinct()
        .toList()
}

/**
 * Returns null when the arguments are not valid JSON or not a JSON object, since runCatching
 * swallows both failures. Only string primitives count, so a numeric or null value is skipped. For
 * {"file_path":"  ","path":"x"} the blank file_path is still the first match, so the result is
 * null and path is never consulted.
 */
private fun String.changedPath(): String? {
    val args = runCatching { wireJson.parseToJsonElement(this).jsonObject }.getOrNull() ?: return null
    // file_path wins over path; a blank result counts as none.
    return listOf("file_path", "path")
        .firstNotNullOfOrNull { (args[it] as? JsonPrimitive)?.takeIf { prim -> prim.isString }?.content }
        ?.ifBlank { null }
}

/** The `turn` field of [data] as an integer, if [data] is an object carrying one. */
internal fun changesTurn(data: JsonElement): Int? =
    (data as? JsonObject)?.get("turn")?.let { it as? JsonPrimitive }?.content?.toIntOrNull()

/**
 * Emits nothing when the turn has no successful write or edit. onAction is only forwarded to the
 * hold menu.
 */
@Composable
internal fun ChangedFilesRow(
    nodes: List<ChatNode>,
    turn: Int,
    cwd: String?,
    onAction: ((String, Boolean) -> Unit)? = null,
) {
    // The list is recomputed only when nodes or turn change, not on every recomposition, such as
    // when heldPath changes.
    val files = remember(nodes, turn) { changedFiles(nodes, turn) }
    // Returning here, before the hold state is created, is safe because the number of files only
    // grows or stays the same for a fixed nodes value.
    if (files.isEmpty()) return
    val colors = DsTheme.colors
    val openFile = LocalFileOpener.current
    // Holding a chip opens the file action menu for that path.
    var heldPath by remember(turn) { mutableStateOf<String?>(null) }
    // Read once during composition and shared by every chip's hold handler.
    val fileHoldLabel = stringResource(R.string.hold_file_actions)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = DsShapes.block,
        color = colors.bgLayer1,
        border = BorderStroke(1.dp, colors.borderL2),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(FeatherIcons.edit3, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.success)
                // files.size serves both as the plural quantity and as the format argument, so
                // three files select the "other" form with 3 filled in.
                Text(
                    pluralStringResource(R.plurals.chat_changed_files, files.size, files.size),
                    modifier = Modifier.padding(start = 8.dp),
                    color = colors.labelSecondary,
                    style = DsType.small13Strong,
                )
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A tap passes the full path to the opener from LocalFileOpener, and a hold stores
                // that same full path. Only the label is shortened relative to cwd.
                files.forEach { path ->
                    Row(
                        modifier = Modifier
                            .heightIn(min = 32.dp)
                            .clip(DsShapes.pill)
                            .background(colors.bgModulePlatform)
                            .border(1.dp, colors.borderL3, DsShapes.pill)
                            .clickableWithHold(
                                holdLabel = fileHoldLabel,
                                onHold = { heldPath = path },
                                role = Role.Button,
                                onClick = { openFile(path) },
                            )
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(FeatherIcons.fileText, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.labelSecondary)
                        // A single line with an ellipsis keeps a long path from growing the chip's
                        // height.
                        Text(
                            relativizeToCwd(path, cwd).technicalDisplay(),
                            modifier = Modifier.padding(start = 6.dp),
                            color = colors.labelPrimary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = DsType.small13.copy(fontFamily = DsType.codeFont),
                        )
                    }
                }
            }
        }
    }
    // The menu is emitted outside the Surface and only while a path is held. Because heldPath is
    // remembered per turn, changing turn drops an open menu.
    heldPath?.let { path ->
        FileHoldMenu(
            mentionPath(path, cwd),
            false,
            onAction,
            { heldPath = null },
            path,
        )
    }
}
