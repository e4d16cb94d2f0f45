package com.cynoren.dshmobile.ui.screens.main

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.presetListOrNull
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J15: the chat screen's top bar and its sheets against the stand-in: model and effort, preset, history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class ChatSheetsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture
    private val sheet: MutableState<ChatSheet?> = mutableStateOf(null)

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() {
        // The screen leaves before the store lets the host go, so no placeholder keeps animating.
        if (::f.isInitialized) runCatching { (f.driver.activity as ComponentActivity).setContent {} }
        f.close()
    }

    /** The top bar and the sheets it opens, wired as the chat screen wires them. */
    @Composable
    private fun TopBarHost(store: SessionStore) {
        val scope = rememberCoroutineScope()
        val models by store.models.collectAsState()
        val presets by store.agentPresets.collectAsState()
        val sessions by store.sessions.collectAsState()
        val sessionId by store.currentSessionId.collectAsState()
        val conversation by store.conversation.collectAsState()
        val session = sessions.firstOrNull { it.sessionId == sessionId }
        Column {
            ChatTopBar(
                title = session?.title.orEmpty(),
                running = conversation?.running == true,
                value = models,
                presetName = session?.takeIf { it.blank }?.agentPreset?.let { agentPresetLabel(it, presets) },
                subagentCount = 0,
                hideDetails = false,
                tab = ChatTab.Chat,
                onOpenDrawer = {},
                onOpenModels = { sheet.value = ChatSheet.Models },
                onOpenHistory = { sheet.value = ChatSheet.History },
                onOpenPresets = { scope.launch { store.presetListOrNull() }; sheet.value = ChatSheet.Presets },
                onOpenSubagents = {},
                onOpenDetails = {},
                onTabChange = {},
                onOpenWorkspace = {},
                workspaceEnabled = true,
                showHistory = true,
            )
            ChatSheetHost(
                sheet, store, scope, models, conversation, emptyMap(), remember { mutableStateOf(false) },
                remember { mutableStateOf(false) }, presets, session, onPickHistory = {}, onUseText = {},
            )
        }
    }

    private fun closeSheet() {
        sheet.value = null
        f.driver.idle()
    }

    @Test
    fun changesModelEffortAndPresetAndListsHistory() {
        val state = f.harness.state
        val session = state.newSession(state.workspaces.values.first().id)
        f.connect()
        runBlocking { f.store.openSession(session.id) }
        f.waitUntilStore { f.store.models.value != null && f.store.agentPresets.value != null }
        f.driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { TopBarHost(f.store) } }
        f.waitUntil("the model chip") { f.hasText("Echo") && f.hasText("Low") }

        // Another model, then a reasoning effort of the first.
        f.driver.click(f.driver.byText("Echo"))
        f.driver.click(f.driver.byText("Echo fast"))
        f.waitUntil("the new model") { f.driver.texts().count { it == "Echo fast" } == 2 }
        f.driver.click(f.driver.byText("Echo"))
        f.waitUntil("the efforts") { f.hasText("High") }
        f.driver.click(f.driver.byText("High"))
        f.waitUntil("the new effort") { f.store.models.value?.current?.reasoningEffort == "high" }
        val next = state.locked { (session.projections["modelSelection"] as JsonObject)["next"] as JsonObject }
        assertEquals("echo", (next["model"] as JsonPrimitive).content)
        assertEquals("high", (next["reasoningEffort"] as JsonPrimitive).content)
        closeSheet()
        assertTrue(f.hasText("Echo") && f.hasText("High") && !f.hasText("Low"))

        // A preset, while the session has not started.
        f.driver.click(f.driver.byText("Default"))
        f.waitUntil("the presets") { f.hasText("Reviewer") }
        f.driver.click(f.driver.byText("Reviewer"))
        f.waitUntil("the chosen preset") { f.hasText("Reviewer") && !f.hasText("Default") }
        assertEquals("reviewer", state.locked { session.agentPreset })
        closeSheet()

        // The history lists the prompts, newest first.
        listOf("first question", "second question").forEach { text ->
            state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to text)))
            f.waitUntilStore { state.locked { session.turn } == null && f.store.conversation.value?.running == false }
        }
        f.driver.click(f.driver.byDescription("Message history"))
        f.waitUntil("the history") { f.hasText("second question") }
        val texts = f.driver.texts()
        assertTrue(texts.lastIndexOf("second question") < texts.lastIndexOf("first question"))
        closeSheet()
    }

    /** Waits for [check] on the store or the stand-in, before anything is on screen. */
    private fun DrawerFixture.waitUntilStore(check: () -> Boolean) {
        repeat(500) {
            if (check()) return
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        error("timed out")
    }
}
