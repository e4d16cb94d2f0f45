package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The to-do, goal and queue docks and the stats footer follow the stand-in harness. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class DocksTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.closeChat()

    private fun goal(session: com.cynoren.dshmobile.stubs.StubSession): JsonObject? =
        f.harness.state.locked { (session.projections["goal"] as? JsonObject)?.get("goal") as? JsonObject }

    /**
     * JsonElement.toString keeps a string's quotes, so they are trimmed: the JSON "paused" becomes
     * paused.
     */
    private fun goalField(session: com.cynoren.dshmobile.stubs.StubSession, key: String) = goal(session)?.get(key)?.toString()?.trim('"')

    /** Taps the last button described [description] once it is enabled (not while the dock waits on the host). */
    private fun clickWhenEnabled(description: String) {
        // The last match is taken because later-composed nodes lie on top. The node list is read
        // again on every call, so the click uses a node found after the wait.
        fun button() = f.driver.nodes().lastOrNull { n ->
            n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() }.contains(description) &&
                androidx.compose.ui.semantics.SemanticsProperties.Disabled !in n.config
        }
        f.waitUntil("$description enabled") { button() != null }
        f.driver.click(button()!!)
    }

    @Test
    fun todosGoalQueueAndStats() {
        val session = f.seedSession("Plan\n/todo Write it; Test it\n/goal Ship the release")
        f.connect()
        f.launchChat(session)

        f.waitUntil("the to-dos") { f.shows("0 of 2 done") }
        f.waitUntil("the goal") { f.shows("Ship the release") && f.shows("Active") }

        // The goal's menu: pause, resume, edit, clear.
        fun pick(item: String) {
            // Every action first opens the goal's menu through its "Edit goal" button, then picks
            // the item. lastClickable waits until each one is clickable and enabled.
            f.driver.click(f.lastClickable("Edit goal"))
            f.driver.click(f.lastClickable(item))
        }
        pick("Pause")
        f.waitUntil("the goal paused") { goalField(session, "phase") == "paused" && f.shows("Paused") }
        pick("Resume")
        f.waitUntil("the goal resumed") { goalField(session, "phase") == "active" && f.shows("Active") }
        pick("Edit goal")
        // This finds the editable field that already holds the current objective and replaces its
        // text.
        f.driver.type(f.driver.nodes().last { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config && it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.text == "Ship the release" }, "Ship it twice")
        f.driver.click(f.driver.byText("OK"))
        f.waitUntil("the goal edited") { goalField(session, "objective") == "Ship it twice" && f.shows("Ship it twice") }
        pick("Clear goal")
        // The objective shows twice once the confirmation dialog is up, once in the dock and once
        // in the dialog. The dialog's Clear goal is then the last one on screen.
        f.waitUntil("the confirmation") { f.driver.texts().count { it == "Ship it twice" } == 2 }
        f.driver.click(f.lastClickable("Clear goal"))
        f.waitUntil("the goal cleared") { goal(session) == null && !f.shows("Ship it twice") }

        // Two prompts queue behind a running turn; one is edited, one steered, the other removed.
        f.promptOnHost(session, "/tool sleep 20")
        f.waitUntil("the running turn") { f.store.conversation.value?.running == true }
        f.promptOnHost(session, "First queued")
        f.promptOnHost(session, "Second queued")
        f.waitUntil("the queue dock") { f.shows("Queued messages") }
        f.driver.click(f.driver.byText("Queued messages"))
        f.holdRow("First queued")
        f.driver.click(f.driver.byText("Edit"))
        f.driver.type(f.driver.nodes().last { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config && it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.text == "First queued" }, "First, edited")
        f.driver.click(f.driver.byText("OK"))
        f.waitUntil("the edit") { f.shows("First, edited") }
        // Remove and Steer now are tapped on the last enabled match, because the dock disables
        // them while it waits on the host.
        clickWhenEnabled("Remove")
        f.waitUntil("the removal") { !f.shows("Second queued") }
        clickWhenEnabled("Steer now")
        // After the removal and the steer, the inbox must hold only the edited prompt, placed as
        // steering.
        f.waitUntil("the steer") {
            f.harness.state.locked { session.inbox.map { it["previewText"].toString().trim('"') to it["placement"].toString().trim('"') } } ==
                listOf("First, edited" to "steering")
        }
        // The turn is cancelled from the harness side rather than from the UI.
        f.harness.state.agent.cancel(session)
        f.waitUntil("the turn to end") { f.store.conversation.value?.running == false }

        // The footer counts the session's turns: the seeded one and the cancelled one.
        f.waitUntil("the stats footer") { f.shows("2 turns · ") }

        // A turn that completes its goal: the dock shows it complete.
        f.promptOnHost(session, "/goal Ship the fix\n/complete Shipped")
        // One prompt both sets a new goal and completes it. The harness phase must read complete,
        // and the dock must show Complete with the new objective.
        f.waitUntil("the goal complete") { goalField(session, "phase") == "complete" && f.hasText("Complete") && f.shows("Ship the fix") }
    }
}
