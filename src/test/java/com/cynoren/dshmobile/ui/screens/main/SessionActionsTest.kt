/*
 * Exercises the session row's menu in the drawer: act() holds a row found by its title and taps an
 * action in the menu that opens. The one test renames, pins and forks one session, then archives a
 * busy session and restores it. Each step is checked on screen and also in the app's SessionStore
 * or in the StubHarness state, so both sides agree.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsActions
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

/** A session's actions from its row in the drawer, against the stand-in harness. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class SessionActionsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.close()

    /**
     * single() fails unless exactly one node on screen accepts SetText, so this works only while
     * the rename dialog's field is the sole editable one.
     */
    private fun field() = f.driver.nodes().single { SemanticsActions.SetText in it.config }

    private fun act(row: String, action: String) {
        f.hold(f.driver.byText(row))
        f.driver.click(f.driver.byText(action))
    }

    @Test
    fun renamePinForkArchiveAndRestore() {
        val alpha = f.seedSession("Alpha plan")
        // The seed's second line starts a long job on the harness, which the archive step later
        // finds still running.
        val busy = f.seedSession("Busy work\n/job sleep 30")
        f.connect().launch()
        f.waitUntil("both sessions") { f.hasText("Alpha plan") && f.hasText("Busy work") }

        act("Alpha plan", "Rename")
        f.driver.type(field(), "Alpha renamed")
        f.driver.click(f.driver.byText("Save"))
        f.waitUntil("the new title") { f.hasText("Alpha renamed") }
        // The title is read from the harness's own session object, so the rename reached the host
        // and is not only drawn.
        assertEquals("Alpha renamed", alpha.title)

        act("Alpha renamed", "Pin")
        f.waitUntil("the pinned section") { f.hasText("Pinned") }
        // Pins are kept in the app's SessionStore, and exactly one id, alpha's, must be held.
        assertEquals(listOf(alpha.id), f.store.pinnedSessionIds.value)

        act("Alpha renamed", "Fork")
        f.waitUntil("the fork") { f.hasText("Fork of Alpha renamed") }
        assertTrue(f.harness.state.sessions.values.any { it.title == "Fork of Alpha renamed" })

        // A session still running work asks before it is archived, and archiving stops the work.
        act("Busy work", "Archive")
        f.waitUntil("the busy question") { f.hasText("Session is busy") }
        f.driver.click(f.driver.byText("Archive anyway"))
        f.waitUntil("the session archived") { !f.hasText("Busy work") && f.hasText("Archived") }
        assertTrue(busy.id in f.store.archivedSessionIds.value)
        // Read under the harness state's lock: after "Archive anyway" no job of the busy session
        // may still be running.
        assertTrue(f.harness.state.locked { busy.jobs.values.none { it.running } })

        f.driver.click(f.driver.byText("Archived"))
        f.waitUntil("the archived list") { f.hasText("Restore") }
        f.driver.click(f.driver.byText("Restore"))
        // Once the only archived session is restored, the Archived entry must disappear from the
        // drawer as well.
        f.waitUntil("the session restored") { f.hasText("Busy work") && !f.hasText("Archived") }
        assertTrue(busy.id !in f.store.archivedSessionIds.value)
    }
}
