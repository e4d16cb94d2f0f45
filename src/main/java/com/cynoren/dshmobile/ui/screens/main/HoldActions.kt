package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.core.wire.wireJson
import com.cynoren.dshmobile.ui.components.HoldAction
import com.cynoren.dshmobile.ui.components.HoldMenu
import com.cynoren.dshmobile.ui.components.LocalFileOpener
import com.cynoren.dshmobile.ui.components.rememberCopier

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Derives the copyable values of a tool call: the shell command, the target path,
 * the link, the search query and the output.
 */
fun toolCopies(argumentsJson: String?, output: String?): List<ToolCopy> {
  // Blank, unparseable or non-object arguments leave args null. Every key lookup then yields null,
  // so only the output can be offered.
  val args = argumentsJson?.takeIf { it.isNotBlank() }
    ?.let { runCatching { wireJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }

  // Non-string and blank entries are dropped, and an array left empty falls back to "query" and
  // then "pattern". For example, ["a", 3, " ", "b"] becomes "a\nb".
  val searchQueries = (args?.get("queries") as? JsonArray)
    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull?.takeIf { s -> s.isNotBlank() } }
    ?.takeIf { it.isNotEmpty() }
    ?.joinToString("\n")

  // Gives at most one entry per kind, in this fixed order. ToolHoldMenu takes its clip label from
  // the first non-output entry, so reordering changes that label.
  return listOfNotNull(
    toolCopyString(args, "command")?.let { ToolCopy(ToolCopyKind.Command, it) },
    (toolCopyString(args, "path") ?: toolCopyString(args, "file_path"))?.let { ToolCopy(ToolCopyKind.Path, it) },
    toolCopyString(args, "url")?.let { ToolCopy(ToolCopyKind.Link, it) },
    (searchQueries ?: toolCopyString(args, "query") ?: toolCopyString(args, "pattern"))?.let { ToolCopy(ToolCopyKind.Query, it) },
    output?.takeIf { it.isNotBlank() }?.let { ToolCopy(ToolCopyKind.Output, it) },
  )
}

/**
 * Only JSON strings count, so numbers and booleans are never offered. A blank string is treated as
 * absent.
 */
private fun toolCopyString(args: JsonObject?, key: String): String? =
  (args?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotBlank() }

/** The tool's human-readable output, falling back to its failure message. */
fun toolOutputText(result: ToolResultNode?): String? =
  result?.let { flattenContent(it) ?: toolFailureMessage(it.content) }

/**
 * The long-press menu for a tool card: a copy entry for each copyable value of the call,
 * plus open and mention entries when the call touched a file.
 */
@Composable
fun ToolHoldMenu(
  call: ToolCallNode,
  result: ToolResultNode?,
  filePath: String?,
  context: ChatNodeContext,
  onDismiss: () -> Unit,
) {
  val copy = rememberCopier()
  val openFile = LocalFileOpener.current
  val copies = toolCopies(call.arguments, toolOutputText(result))

  val actions = buildList {
    for (copyable in copies) {
      val label = when (copyable.kind) {
        ToolCopyKind.Command -> R.string.hold_copy_command
        ToolCopyKind.Path -> R.string.hold_copy_path
        ToolCopyKind.Link -> R.string.details_copy_link
        ToolCopyKind.Query -> R.string.hold_copy_query
        ToolCopyKind.Output -> R.string.hold_copy_output
      }
      add(HoldAction(label = stringResource(label), icon = Icons.Outlined.ContentCopy) { copy(copyable.text) })
    }
    // Open and mention entries appear only for a known file path. Mention also needs
    // context.onMention.
    if (filePath != null) {
      add(HoldAction(label = stringResource(R.string.hold_open_file), icon = Icons.Outlined.FolderOpen) { openFile(filePath) })
      context.onMention?.let { mention ->
        add(HoldAction(label = stringResource(R.string.hold_mention), icon = Icons.Outlined.AlternateEmail) {
          // The file a tool touched is always mentioned as a file, never as a directory.
          mention(mentionPath(filePath, context.cwd), false)
        })
      }
    }
    // Tools with nothing copyable at all still expose their raw arguments,
    // so the menu is never empty.
    if (isEmpty() && call.arguments.isNotBlank()) {
      add(HoldAction(label = stringResource(R.string.hold_copy_arguments), icon = Icons.Outlined.ContentCopy) { copy(call.arguments) })
    }
  }
  HoldMenu(
    onDismiss = onDismiss,
    actions = actions,
    // The first copyable value other than the output, or the tool's name.
    clipLabel = copies.firstOrNull { it.kind != ToolCopyKind.Output }?.text ?: call.name,
    technicalValues = true,
  )
}

/**
 * The path a mention stores for a file found inside this chat: relative to the
 * session's working directory when it sits under it, the absolute path otherwise.
 */
internal fun mentionPath(path: String, cwd: String?): String = relativizeToCwd(path, cwd)

/**
 * The long-press menu for a file card: copy its path, or mention it when
 * [onMention] is given.
 */
@Composable
fun FileHoldMenu(
  path: String,
  isDirectory: Boolean,
  onMention: ((path: String, isDirectory: Boolean) -> Unit)?,
  onDismiss: () -> Unit,
  /** The form that Copy puts on the clipboard; [path] is what a mention uses. */
  displayPath: String = path,
) {
  val copy = rememberCopier()
  val actions = buildList {
    add(HoldAction(label = stringResource(R.string.hold_copy_path), icon = Icons.Outlined.ContentCopy) { copy(displayPath) })
    onMention?.let { mention ->
      add(HoldAction(label = stringResource(R.string.hold_mention), icon = Icons.Outlined.AlternateEmail) { mention(path, isDirectory) })
    }
  }
  HoldMenu(
    onDismiss = onDismiss,
    actions = actions,
    clipLabel = technicalDisplay(displayPath),
    technicalValues = true,
  )
}

/**
 * The long-press menu for a user prompt: copy its text, start a new prompt
 * from it when [onEditAsNew] is given, or rewind to it when [onRewind] is.
 */
@Composable
fun PromptHoldMenu(
  text: String,
  onEditAsNew: ((String) -> Unit)?,
  onDismiss: () -> Unit,
  onRewind: (() -> Unit)? = null,
) {
  val copy = rememberCopier()
  val actions = buildList {
    add(HoldAction(label = stringResource(R.string.common_copy), icon = Icons.Outlined.ContentCopy) { copy(text) })
    onEditAsNew?.let {
      add(HoldAction(
        label = stringResource(R.string.hold_edit_as_new),
        icon = Icons.Outlined.Edit,
        detail = stringResource(R.string.hold_edit_as_new_detail),
      ) { it(text) })
    }
    onRewind?.let {
      add(HoldAction(
        label = stringResource(R.string.hold_rewind_here),
        icon = Icons.Outlined.History,
        detail = stringResource(R.string.hold_rewind_here_detail),
      ) { it() })
    }
  }
  HoldMenu(
    onDismiss = onDismiss,
    actions = actions,
    clipLabel = text,
  )
}
