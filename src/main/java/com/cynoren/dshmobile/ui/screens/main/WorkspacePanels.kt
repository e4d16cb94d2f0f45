package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.theme.DsTheme

/**
 * Unwraps an Ok value; an Err throws IllegalStateException whose message is "code: message", so
 * callers get no Err back to inspect.
 */
fun <T> RpcResult<out T>.requireValue(): T = when (this) {
    is RpcResult.Ok -> value
    is RpcResult.Err -> error("${error.code}: ${error.message}")
}

/**
 * Full-screen dialog showing the selected workspace panel for the session's [cwd]:
 * source control (Git), note, file tree, or overflow.
 */
@Composable
fun WorkspacePanels(
    store: SessionStore,
    state: PanelState,
    onDismiss: () -> Unit,
    onMention: ((String, Boolean) -> Unit)? = null,
) {
    val colors = DsTheme.colors
    // Re-reads cwd whenever the session list changes, and collects only while the lifecycle is at
    // least STARTED.
    val sessions by store.sessions.collectAsStateWithLifecycle()
    // No matching row (for example, the session has left the list) leaves cwd null, which shows
    // the placeholder instead of a panel.
    val row = sessions.firstOrNull { it.sessionId == state.key.sessionId }
    val cwd = row?.cwd

    // usePlatformDefaultWidth = false lets the dialog fill the screen rather than the platform's
    // narrower default width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = colors.bgBase) {
            Column(Modifier.fillMaxSize().background(colors.bgBase)) {
                if (cwd == null) {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Sin cwd de sesión", color = colors.textMuted)
                    }
                } else {
                    Box(Modifier.fillMaxSize()) {
                        // The when is exhaustive over WorkspacePanel, so a new panel value needs a
                        // branch here. Only OVERFLOW reads state.dirPath; the other panels are
                        // rooted at the session cwd.
                        when (state.panel) {
                            WorkspacePanel.GIT -> SourceControlPanel(
                                cwd = cwd,
                                client = store.client,
                                onDismiss = onDismiss,
                            )

                            WorkspacePanel.NOTE -> NotePanel(
                                dirPath = cwd,
                                sessionId = state.key.sessionId,
                                onDismiss = onDismiss,
                                onMention = onMention,
                            )

                            WorkspacePanel.TREE -> FileTreePanel(
                                cwd = cwd,
                                client = store.client,
                                eventBus = store.eventBus,
                                onDismiss = onDismiss,
                                onMention = onMention,
                            )

                            WorkspacePanel.OVERFLOW -> OverflowPanel(
                                cwd = cwd,
                                dirPath = state.dirPath,
                                client = store.client,
                                onDismiss = onDismiss,
                            )
                        }
                    }
                }
            }
        }
    }
}
