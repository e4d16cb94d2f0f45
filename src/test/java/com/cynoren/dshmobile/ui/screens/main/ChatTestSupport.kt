package com.cynoren.dshmobile.ui.screens.main

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.cynoren.dshmobile.stubs.StubSession
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import kotlinx.coroutines.runBlocking
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.rememberDsToast
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import com.cynoren.dshmobile.ui.screens.main.commands.activeSlash
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/**
 * Opens [session] in the store and puts the chat column on screen (docks, cards, questions, slash
 * menu, composer and its sheets, stats footer, wired as the chat screen wires them); waits for its
 * conversation to load.
 */
internal fun DrawerFixture.launchChat(session: StubSession): ComposeDriver {
    runBlocking { store.openSession(session.id) }
    driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatColumnHost(store) } }
    waitUntil("the session's conversation") { store.conversation.value?.nodes?.isNotEmpty() == true }
    return driver
}

/** The composer's text field. */
internal fun DrawerFixture.composerField(): SemanticsNode = driver.nodes().last { SemanticsActions.SetText in it.config }

internal fun DrawerFixture.shows(part: String) = driver.texts().any { part in it }

/** Types [text] into the composer and taps Send. */
internal fun DrawerFixture.sendPrompt(text: String) {
    driver.type(composerField(), text)
    driver.click(driver.byDescription("Send"))
}

/** Starts a turn of [session] on the stand-in's side, as another client would. */
internal fun DrawerFixture.promptOnHost(session: StubSession, text: String) {
    harness.state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to text)))
}

/** Answers the picker the app started last with [uris], as the system picker would. */
internal fun DrawerFixture.pickResult(vararg uris: Uri) {
    val shadow = shadowOf(driver.activity)
    val started = checkNotNull(shadow.nextStartedActivityForResult) { "no picker was started" }
    val data = Intent().apply {
        data = uris.first()
        clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }
    shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    driver.idle()
}

/** Whether [session]'s log on the stand-in holds an event of [type] mentioning [part]. */
internal fun DrawerFixture.logged(session: StubSession, type: String, part: String): Boolean = harness.state.locked {
    session.events.any { event -> (event["type"] as? kotlinx.serialization.json.JsonPrimitive)?.content == type && part in event.toString() }
}

/** The lower part of the chat screen's column, wired as ChatScreenBoxContent wires it. */
@Composable
internal fun ChatColumnHost(store: SessionStore) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val toast = rememberDsToast()
    val currentSessionId = store.currentSessionId.collectAsState()
    val conversation = store.conversation.collectAsState()
    val composer = remember(currentSessionId.value) { ComposerDraft(ComposerKey(store.activeHostKey.orEmpty(), currentSessionId.value.orEmpty())) }
    val commandList = store.commands.collectAsState()
    val commands = remember { derivedStateOf { commandList.value.orEmpty() } }
    val commandsAvailable = remember { derivedStateOf { commandList.value != null } }
    val skills = store.skills.collectAsState()
    val popup = remember { mutableStateOf<Pair<String, CommandUiSpec.PopupSelect>?>(null) }
    val sentTick = remember { mutableIntStateOf(0) }
    val imageLimits = remember { mutableStateOf<ImageLimitsView?>(null) }
    val sheet = remember { mutableStateOf<ChatSheet?>(null) }
    val referencePicker = remember { mutableStateOf<AtQuery?>(null) }
    val approval by store.pendingApproval.collectAsState()
    val questions by store.pendingQuestions.collectAsState()
    val permissions by store.permissions.collectAsState()
    val pendingPermission by store.pendingPermission.collectAsState()
    val refused = "The harness didn't accept the answer"
    val unsent = "Answer not sent yet"
    fun sendText(text: String, delivery: String = "") = send(
        composer, composer.attachments, toast, context, store, composer, sentTick, scope, commands, conversation, popup, composer,
        "Unknown command", "Command failed", imageLimits, text, delivery,
    )
    Column {
        conversation.value?.let { c ->
            parseTodos(c.projections["todos"])?.takeIf { it.isNotEmpty() }?.let { TodoDock(it) }
            parseGoal(c.projections["goal"])?.let { GoalBar(it, store) }
            c.queue.takeIf { it.isNotEmpty() }?.let { QueueDock(it, store) }
        }
        approval?.takeIf { it.sessionId == currentSessionId.value }?.let { ApprovalCard(it, scope, refused, unsent, store, toast.second) }
        questions?.takeIf { it.sessionId == currentSessionId.value }?.let { QuestionsCard(it, scope, refused, unsent, toast.second, store, composer) }
        ModernQuestions(store, currentSessionId.value)
        activeSlash(composer.text, composer.selection)?.let { active ->
            SlashMenuContent(
                commandsAvailable, commands, skills, composer, composer, composer.attachments, toast, context, store, sentTick, scope,
                conversation, popup, composer, "Unknown command", "Command failed", imageLimits,
            )(active)
        }
        Composer(
            draft = composer.text,
            onDraftChange = { composer.setText(it) },
            attachments = composer.attachments,
            onRemoveAttachment = { composer.attachments.removeAt(it) },
            onRetryAttachment = { (composer.attachments.getOrNull(it) as? PendingAttachment.File)?.let { file -> startUpload(composer, store, context, file) } },
            permissions = permissions,
            pendingPermission = pendingPermission,
            onPermissionPick = {},
            contextBreakdown = null,
            contextPressure = null,
            running = conversation.value?.running == true,
            enabled = currentSessionId.value != null && !composer.submitting,
            onOpenSheet = { sheet.value = ChatSheet.Commands },
            onSend = { sendText(it) },
            onStop = { scope.launch { cancelTurn(store) } },
            preparing = composer.preparing,
            cursor = composer.selection,
            onCursorChange = { selection ->
                composer.setSelection(selection)
                if (composer.text.take(selection).endsWith("@")) referencePicker.value = activeReference(composer.text, selection)
            },
            references = composer.references,
            onSendWith = { text, delivery -> sendText(text, delivery) },
        )
        referencePicker.value?.let { query -> ReferencePicker(query, composer, store, onDismiss = { referencePicker.value = null }) }
        CommandsSheet(
            sheet.value == ChatSheet.Commands, composer, store, context, scope, toast, imageLimits.value, commands.value,
            onPickCommand = { sendText(it.line) }, onDismiss = { sheet.value = null },
        )
        val stats = conversation.value?.projections?.get("stats")?.let { runCatching { decodeFromJsonElement(SessionStatsView.serializer(), it) }.getOrNull() }
        StatsFooter(stats, null)
    }
}

private fun SemanticsNode.holds(text: String): Boolean =
    config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.any { text in it.text } || children.any { it.holds(text) }

/** Long-presses the holdable row that shows [text]. */
internal fun DrawerFixture.holdRow(text: String) = hold(driver.nodes().last { SemanticsActions.OnLongClick in it.config && it.holds(text) })
