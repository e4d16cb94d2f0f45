package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.mutableStateOf
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.automationHistory
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.stubs.str
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The automations of a session against the stand-in: create, refuse, pause and resume, run now and its records page by page, delete, search and filter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class AutomationScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture
    /**
     * Gates the composition: the screen's onClose sets it false, which removes the screen, and
     * setting it true again composes it anew with a fresh load.
     */
    private val open = mutableStateOf(true)

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.close()

    @Test
    fun createsPausesRunsDeletesAndFilters() {
        val state = f.harness.state
        val session = state.newSession(state.workspaces.values.first().id)
        f.connect()
        f.driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { if (open.value) AutomationScreen(session.id, onClose = { open.value = false }) } }
        // Waits for both the New button and the store's record of the session, since the screen
        // lists the automations of a session the store knows.
        f.settle("the list") { f.hasText("New") && f.store.sessions.value.any { it.sessionId == session.id } }

        // A new automation: the host holds no runs of it yet; then title, prompt, daily at 7:30.
        f.tap(f.lastClickable("New"))
        // Before the first save the new automation exists only on the screen, so its Runs tab asks
        // the host for an automation it does not hold.
        f.tap(f.lastClickable("Runs"))
        f.settle("the unsaved automation's runs") { f.hasText("This automation no longer exists") }
        f.tap(f.lastClickable("Rules"))
        f.typeInto("Title", "Morning report")
        f.typeInto("Prompt", "Summarize the night")
        f.typeInto("Time", "7:30")
        f.tap(f.lastClickable("Save"))
        // The editor's Prompt field being gone shows that the editor closed after the save.
        f.settle("the new automation") { f.hasText("Morning report") && !f.hasText("Prompt") }
        val created = state.locked { state.extras.automations.values.single() }
        // Daily at 7:30 becomes a five-field cron expression with minute 30 and hour 7, running
        // every day of every month.
        assertEquals("30 7 * * *", created.schedule.str("expression"))
        assertEquals("Summarize the night", created.prompt)

        // An invalid cron expression is flagged, and the host refuses it.
        f.tap(f.clickableAfter("Morning report", "Edit"))
        f.tap(f.lastClickable("Cron"))
        // Minute 61 lies outside 0 to 59, so the screen flags it before any save, and the host
        // still refuses it when it is saved.
        f.typeInto("Cron expression", "61 * * * *")
        assertTrue(f.hasText("Invalid cron expression"))
        f.tap(f.lastClickable("Save"))
        f.settle("the refusal") { f.hasText("Couldn't save") }
        f.tap(f.lastClickable("Close"))

        // Pause and resume.
        f.tap(f.clickableAfter("Morning report", "Edit"))
        f.tap(f.lastClickable("Pause"))
        // "Paused" twice: the filter chip and the reloaded row.
        f.settle("the paused automation") { state.locked { created.status } == "inactive" && f.driver.texts().count { it == "Paused" } >= 2 && !f.hasText("Prompt") }
        f.tap(f.clickableAfter("Morning report", "Edit"))
        f.tap(f.lastClickable("Resume"))
        f.settle("the resumed automation") { state.locked { created.status } == "active" && !f.hasText("Prompt") }

        // Search and the status filter narrow the list.
        state.extras.addAutomation(session, "Clean the cache", obj("kind" to "every", "everySeconds" to 3600))
        // Refresh is ignored while a reload runs (the one after the resume, or a host event's): tap until it lists it.
        f.settle("the second automation") { f.hasText("Clean the cache").also { shown -> if (!shown) f.tap(f.lastClickable("Refresh")) } }
        f.typeInto("Search automations", "cache")
        f.settle("the search") { f.hasText("Clean the cache") && !f.hasText("Morning report") }
        f.typeInto("Search automations", "")
        state.locked { state.extras.automations.values.last().status = "inactive" }
        state.emit("schedule/changed")
        f.tap(f.lastClickable("Paused"))
        f.settle("the paused filter") { f.hasText("Clean the cache") && !f.hasText("Morning report") }
        f.tap(f.lastClickable("Active"))
        f.settle("the active filter") { !f.hasText("Clean the cache") && f.hasText("Morning report") }

        // Run now delivers the prompt and adds a record; the screen closes.
        f.tap(f.clickableAfter("Morning report", "Edit"))
        f.tap(f.lastClickable("Run now"))
        // Run now closes the screen through onClose, so open turning false marks that the run was
        // sent.
        f.settle("the run") { !open.value }
        val api = checkNotNull(f.store.apiForHost(f.store.activeHostKey))
        // Reads the host's records through the same call the app uses, and a null cursor asks for
        // the first page. The cast fails the test if the call did not succeed.
        val records = runBlocking { automationHistory(api, session.id, created.id, null) }
        assertEquals(1, (records as RpcResult.Ok).value.records.size)

        // Its runs show the record and earlier ones a page at a time; a page after a record the host
        // no longer holds asks for a refresh. Delete removes it.
        state.locked { created.deliveries.addAll(0, (1..20).map { obj("scheduledAt" to "2024-01-01T07:30:00Z", "deliveredAt" to "2024-01-01T07:30:01Z", "messageId" to "earlier-$it", "prompt" to "Earlier run $it") }) }
        // Reopening composes the screen again, which reloads the list now that 20 earlier records
        // sit ahead of the real run.
        open.value = true
        f.settle("the list again") { f.hasText("Morning report") }
        f.tap(f.clickableAfter("Morning report", "Edit"))
        f.tap(f.lastClickable("Runs"))
        // Of 21 records, the first page holds the run and earlier-20 down to earlier-2. earlier-1,
        // the oldest, is left for the next page.
        f.settle("the run's record") { f.hasText("Summarize the night") && f.hasText("Earlier run 2") && !f.hasText("Earlier run 1") && !f.hasText("Prompt") }
        // earlier-2 is the last record of the shown page. Dropping it on the host means the cursor
        // that Load more sends no longer matches a held record.
        state.locked { created.deliveries.removeIf { it.str("messageId") == "earlier-2" } }
        f.tap(f.lastClickable("Load more"))
        f.settle("the cursor refused") { f.hasText("The history changed while loading. Refresh to start over.") }
        f.tap(f.lastClickable("Refresh"))
        // The refreshed first page again holds 20 records: the run, earlier-20 down to earlier-3,
        // and now earlier-1.
        f.settle("the first page again") { f.hasText("Earlier run 1") && !f.hasText("Earlier run 2") && !f.hasText("The history changed while loading. Refresh to start over.") }
        f.tap(f.lastClickable("Rules"))
        // The first Delete asks for confirmation, and the second, the dialog's own button,
        // confirms it.
        f.tap(f.lastClickable("Delete"))
        f.tap(f.lastClickable("Delete"))
        f.settle("the deletion") { !f.hasText("Morning report") && !f.hasText("Prompt") }
        assertFalse(state.locked { created.id in state.extras.automations })
        open.value = false
        // With open false nothing is composed, so no text at all remains.
        f.settle("the screen closed") { f.driver.texts().isEmpty() }
    }
}
