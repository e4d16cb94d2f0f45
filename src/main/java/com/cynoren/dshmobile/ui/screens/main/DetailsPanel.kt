package com.cynoren.dshmobile.ui.screens.main

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.data.ArchiveOutcome
import com.cynoren.dshmobile.data.sessionLink
import com.cynoren.dshmobile.ui.components.ContextMeterDetail
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.rememberCopier
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How many changed files the panel lists before it counts the rest. */
private const val SHOWN_FILES = 8

/**
 * The open session's details beside the chat: its card (title, folder, preset; rename, fork,
 * archive, export, copy link), how much of the context it uses, the files its turns changed, its
 * background jobs, and the way to its automations.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailsPanel(onClose: () -> Unit, onOpenAutomations: () -> Unit, modifier: Modifier = Modifier) {
    val store = rememberSessionStore()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val colors = DsTheme.colors
    val sessionId by store.currentSessionId.collectAsStateWithLifecycle()
    val sessions by store.sessions.collectAsStateWithLifecycle()
    val conversation by store.conversation.collectAsStateWithLifecycle()
    val automationAvailable by store.automationAvailable.collectAsStateWithLifecycle()
    val row = sessions.firstOrNull { it.sessionId == sessionId }
    val renaming = remember { mutableStateOf(false) }
    val archiveBusy = remember { mutableStateOf<ArchiveOutcome.Busy?>(null) }
    val workspaceOpen = remember { mutableStateOf(false) }
    val copy = rememberCopier()
    val saved = stringResource(R.string.chat_export_saved)
    val exportFailed = stringResource(R.string.chat_export_failed)
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri ->
        val nodes = conversation?.nodes.orEmpty()
        if (uri != null) scope.launch {
            val ok = runCatching {
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { it.write(transcriptOf(row?.title, nodes).toByteArray()) } }
            }.isSuccess
            Toast.makeText(context, if (ok) saved else exportFailed, Toast.LENGTH_SHORT).show()
        }
    }
    Surface(modifier, color = colors.bgBase) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(DsSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.medium),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.chat_details_title), Modifier.weight(1f), color = colors.labelPrimary, style = DsType.std14Strong)
                DsIconButton(Icons.Filled.Close, stringResource(R.string.common_close), onClick = onClose)
            }
            if (row == null) {
                Text(stringResource(R.string.chat_details_empty), color = colors.labelTertiary, style = DsType.std14)
                return@Column
            }
            DsCard {
                Text(row.title ?: row.sessionId, color = colors.labelPrimary, style = DsType.std14Strong)
                row.cwd?.let { Text(technicalDisplay(it), color = colors.labelTertiary, style = DsType.caption11) }
                row.agentPreset?.let { Text(stringResource(R.string.details_preset_label) + ": " + it, color = colors.labelSecondary, style = DsType.caption11) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall)) {
                    SessionCardManageActions(
                        renaming,
                        onFork = { scope.launch { store.forkSession(row.sessionId) } },
                        onArchive = { scope.launch { archiveSessionAndShowBusy(store, row, archiveBusy) } },
                    )
                    SessionCardShareActions(
                        onExport = { exporter.launch("${row.title ?: row.sessionId}.md") },
                        onCopyLink = { store.sessionLink(row.sessionId)?.let(copy) },
                    )
                }
            }
            val projections = conversation?.projections.orEmpty()
            val pressure = projections["contextPressure"]?.let { store.decodeOrNull(ContextPressureView.serializer(), it) }
            if (pressure?.usedRatio != null) {
                DsCard {
                    Text(stringResource(R.string.chat_context_title), color = colors.labelSecondary, style = DsType.small13Strong)
                    ContextMeterDetail(projections["contextBreakdown"]?.let { store.decodeOrNull(ContextBreakdownView.serializer(), it) }, pressure)
                }
            }
            val nodes = conversation?.nodes.orEmpty()
            val files = remember(nodes) { nodes.filterIsInstance<ToolCallNode>().map { it.turn }.distinct().flatMap { changedFiles(nodes, it) }.distinct() }
            if (files.isNotEmpty()) {
                DsCard {
                    Text(pluralStringResource(R.plurals.chat_changed_files, files.size, files.size), color = colors.labelSecondary, style = DsType.small13Strong)
                    for (path in files.take(SHOWN_FILES)) {
                        Text(
                            relativizeToCwd(path, row.cwd).technicalDisplay(),
                            Modifier.clickable {
                                store.panels[ComposerKey(store.activeHostKey.orEmpty(), row.sessionId)].open(path)
                                workspaceOpen.value = true
                            },
                            color = colors.labelPrimary,
                            style = DsType.monoUi,
                        )
                    }
                    if (files.size > SHOWN_FILES) Text(stringResource(R.string.chat_more_files, files.size - SHOWN_FILES), color = colors.labelTertiary, style = DsType.caption11)
                }
            }
            BackgroundJobs(store, row.sessionId)
            if (automationAvailable == true) {
                DsButton(stringResource(R.string.harness_automations), onClick = onOpenAutomations, variant = DsButtonVariant.Outline)
            }
        }
    }
    if (row != null && renaming.value) {
        RenameDialog(
            initial = row.title.orEmpty(),
            title = stringResource(R.string.chatlist_session_rename),
            onDismiss = { renaming.value = false },
            onConfirm = { name ->
                renaming.value = false
                scope.launch { renameSessionItem(store, row, name) }
            },
        )
    }
    archiveBusy.value?.let { busy ->
        ArchiveBusyDialog(busy, onDismiss = { archiveBusy.value = null }, onConfirm = {
            archiveBusy.value = null
            scope.launch { archiveBusySession(store, busy) }
        })
    }
    if (row != null && workspaceOpen.value) {
        WorkspacePanels(store, store.panels[ComposerKey(store.activeHostKey.orEmpty(), row.sessionId)], { workspaceOpen.value = false })
    }
}

/** The conversation as markdown: each prompt and reply under its speaker. */
private fun transcriptOf(title: String?, nodes: List<ChatNode>): String = buildString {
    title?.let { append("# ").append(it).append("\n\n") }
    for (node in nodes) {
        when (node) {
            is UserMessageNode -> if (!node.isInjectedContext) append("## User\n\n").append(node.previewText).append("\n\n")
            is AssistantMessageNode -> if (node.plainText.isNotBlank()) append("## Assistant\n\n").append(node.plainText).append("\n\n")
            else -> Unit
        }
    }
}
