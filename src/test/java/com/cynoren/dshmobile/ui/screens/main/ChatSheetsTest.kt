package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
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
import org.robolectric.shadows.ShadowLooper

/**
 * The chat screen's top bar and its sheets against the stand-in: model and effort, preset,
 * history, the permission preset, and a subagent's transcript taking a prompt.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class ChatSheetsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.closeChat()

    /** Dismisses the sheet on top, as a tap on its scrim does. */
    private fun closeSheet() = f.driver.click(f.driver.byDescription("Close sheet"))

    /** The clickable node showing exactly [text], in the window on top when several do. */
    private fun clickable(text: String) =
        f.driver.nodes().last { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(text) }

    /**
     * Lets the app work until [check] holds, without waiting for the screen to settle meanwhile: a
     * pick still in flight shows an animated placeholder.
     */
    private fun awaitApp(what: String, check: () -> Boolean) {
        // Up to 500 rounds of about 20 ms, roughly ten seconds, before the test fails naming what
        // it waited for.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what")
    }

    private fun turnsDone(vararg sessions: com.cynoren.dshmobile.stubs.StubSession) =
        f.harness.state.locked { sessions.all { it.turn == null } } && f.store.conversation.value?.running == false

    @Test
    fun modelPresetHistoryPermissionAndSubagent() {
        val state = f.harness.state
        val session = state.newSession(state.workspaces.values.first().id)
        f.connect()
        runBlocking { f.store.openSession(session.id) }
        f.waitUntilLoaded()
        // The store already holds the session's conversation, models and presets, so the screen
        // starts without placeholders.
        f.driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatScreen({}, {}, false) } }
        // The chip starts with the default model, Echo, and effort, Low.
        f.waitUntil("the model chip") { f.hasText("Echo") && f.hasText("Low") }

        // Another model, the sheet closed while the host still holds model/select.
        f.driver.click(f.driver.byText("Echo"))
        synchronized(state.lock) {
            // The click action is called directly and followed by awaitApp, because a pick in
            // flight shows an animated placeholder.
            checkNotNull(f.driver.byText("Echo fast").config[SemanticsActions.OnClick].action)()
            awaitApp("model/select at the host") {
                // The pick has reached the host once some thread is blocked inside HostExtras
                // code, waiting for the lock held here.
                Thread.getAllStackTraces().any { (t, frames) -> t.state == Thread.State.BLOCKED && frames.any { "HostExtras" in it.className } }
            }
            // The sheet closes while the request is held. Leaving the block releases the lock and
            // lets model/select finish.
            closeSheet()
        }
        f.waitUntil("the chip with the new model") { f.hasText("Echo fast") && !f.hasText("Echo") }
        // Then a reasoning effort of the first.
        f.driver.click(f.driver.byText("Echo fast"))
        // Picking Echo in the model sheet brings up its reasoning efforts.
        f.driver.click(f.driver.byText("Echo"))
        f.waitUntil("the efforts") { f.hasText("High") }
        f.driver.click(f.driver.byText("High"))
        f.waitUntil("the new effort") { f.store.models.value?.current?.reasoningEffort == "high" }
        val next = state.locked { (session.projections["modelSelection"] as JsonObject)["next"] as JsonObject }
        assertEquals("echo", (next["model"] as JsonPrimitive).content)
        assertEquals("high", (next["reasoningEffort"] as JsonPrimitive).content)
        closeSheet()
        f.waitUntil("the chip with the effort") { f.hasText("High") && !f.hasText("Low") }

        // A preset, while the session has not started.
        f.driver.click(f.driver.byText("Default"))
        // The preset chip showed Default while none was chosen, and its sheet lists Reviewer.
        f.waitUntil("the presets") { f.hasText("Reviewer") }
        f.driver.click(f.driver.byText("Reviewer"))
        f.waitUntil("the chosen preset") { f.hasText("Reviewer") && !f.hasText("Default") }
        assertEquals("reviewer", state.locked { session.agentPreset })

        // The history lists the prompts, newest first.
        listOf("first question", "/subagent second question").forEach { text ->
            state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to text)))
            // Each prompt waits for its turn to end, so the second begins only after the first and
            // the history holds both in order.
            f.waitUntil("the turn") { turnsDone(session) }
        }
        f.driver.click(f.driver.byDescription("Message history"))
        f.waitUntil("the history") { f.hasText("/subagent second question") }
        val texts = f.driver.texts()
        // In the sheet, the later prompt appears above the earlier one.
        assertTrue(texts.lastIndexOf("/subagent second question") < texts.lastIndexOf("first question"))
        closeSheet()

        // The permission preset from the composer's chip: full access asks first.
        f.driver.click(clickable("Ask"))
        f.waitUntil("the permission menu") { f.hasText("Full access") }
        f.driver.click(clickable("Full access"))
        f.waitUntil("the confirmation") { f.hasText("Allow full access?") }
        // Until the warning is confirmed, the store's permission preset stays ask.
        assertEquals("ask", f.store.permissions.value?.currentValue)
        f.driver.click(clickable("I understand"))
        // Besides the new value, no permission request may still be pending.
        awaitApp("the new preset") { f.store.permissions.value?.currentValue == "danger-full-access" && f.store.pendingPermission.value == null }
        f.waitUntil("the chip") { f.hasText("Full access") && !f.hasText("Ask") }

        // The subagent the second turn started: its transcript opens and takes a prompt.
        f.waitUntil("the subagent chip") { f.store.subagents.value.size == 1 && f.hasText("1") }
        // The chip counts subagents, 1 here, started by the /subagent prompt. The cast fails the
        // test unless the entry is a child session that can take prompts.
        val childId = (f.store.subagents.value.single() as SubagentListEntry.ChildContinuable).childSessionId
        val child = state.locked { state.sessions.getValue(childId) }
        f.waitUntil("the subagent's turn") { turnsDone(child) }
        f.driver.click(clickable("1"))
        // The child's prompt is the text after /subagent, and tapping it opens the child's
        // transcript.
        f.driver.click(clickable("second question"))
        f.waitUntil("the subagent's transcript") { f.hasText("You wrote: \"second question\" (2 words).") }
        // The last text field is the one in the sheet on top, not the chat composer.
        val field = f.driver.nodes().last { SemanticsActions.SetText in it.config }
        f.driver.type(field, "and a follow-up")
        // The keyboard action sends the typed prompt.
        checkNotNull(field.config[SemanticsActions.OnImeAction].action)()
        f.waitUntil("the subagent's reply") { f.hasText("You wrote: \"and a follow-up\" (3 words).") }

        // A long turn of the subagent is interrupted from the sheet.
        f.waitUntil("the subagent's turn to end") { turnsDone(child) }
        val again = f.driver.nodes().last { SemanticsActions.SetText in it.config }
        // A tool call that sleeps 30 seconds keeps the child's turn running long enough to
        // interrupt it.
        f.driver.type(again, "/tool sleep 30")
        checkNotNull(again.config[SemanticsActions.OnImeAction].action)()
        f.waitUntil("the running subagent") { f.hasText("Interrupt") }
        f.driver.click(clickable("Interrupt"))
        f.waitUntil("the interrupted turn") { f.logged(child, "turn/end", "cancelled") }
    }
}
