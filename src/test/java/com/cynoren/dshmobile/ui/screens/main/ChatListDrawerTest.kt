package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.cynoren.dshmobile.stubs.obj
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

/** The drawer against the stand-in harness: grouping, search, sort, new session and workspaces. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class ChatListDrawerTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.close()

    /**
     * Waits for a node that accepts text, then requires exactly one, so a second open input fails
     * the test.
     */
    private fun field(): SemanticsNode {
        // The field shows once the search bar has opened.
        f.waitUntil("the search field") { f.driver.nodes().any { SemanticsActions.SetText in it.config } }
        return f.driver.nodes().single { SemanticsActions.SetText in it.config }
    }

    /**
     * Gives the first match among the shown texts, in their on-screen order.
     */
    private fun position(text: String) = f.driver.texts().indexOf(text)

    @Test
    fun listsSessionsByWorkspaceAndChangesWorkspaces() {
        f.seedSession("Alpha plan")
        f.connect().launch()
        f.waitUntil("the session") { f.hasText("Alpha plan") }
        // The workspace header, named after the folder proj, comes before its session row.
        assertTrue(position("proj") < position("Alpha plan"))

        val lib = folder.newFolder("lib")
        f.driver.click(f.driver.byDescription("New workspace"))
        // The new workspace is given by its folder path, and its header then shows the folder's
        // name, lib.
        f.driver.type(field(), lib.path)
        f.driver.click(f.driver.byText("Save"))
        f.waitUntil("the new workspace") { f.hasText("lib") }

        // A new session from the workspace's header lands in it and shows under it.
        f.driver.click(f.driver.byDescription("New session in lib"))
        // The match uses lib's canonical form, so a stored folder that resolves to the same place
        // still matches.
        val libWorkspace = f.harness.state.workspaces.values.single { it.folder == lib.canonicalFile }
        // Two texts read New session. One of them is the new session's row, which still has its
        // default title.
        f.waitUntil("the new session") { libWorkspace.sessionIds.size == 1 && f.driver.texts().count { it == "New session" } == 2 }
        // lastIndexOf picks the later New session, which must sit under the lib header.
        assertTrue(position("lib") < f.driver.texts().lastIndexOf("New session"))
        // Its first prompt titles it, and its row follows.
        f.promptOnHost(f.harness.state.session(libWorkspace.sessionIds.single()), "Index the books")
        f.waitUntil("the title") { f.hasText("Index the books") }

        // A long press on the header opens the workspace's menu.
        f.hold(f.driver.byText("lib"))
        f.driver.click(f.driver.byText("Rename workspace"))
        f.driver.type(field(), "Library")
        f.driver.click(f.driver.byText("Save"))
        f.waitUntil("the renamed workspace") { f.hasText("Library") }
        assertEquals("Library", libWorkspace.title)

        f.hold(f.driver.byText("Library"))
        f.driver.click(f.driver.byText("Delete workspace"))
        // The second tap confirms the deletion in its dialog.
        f.driver.click(f.driver.byText("Delete"))
        f.waitUntil("the workspace gone") { !f.hasText("Library") }
        assertTrue(f.harness.state.workspaces.values.none { it.id == libWorkspace.id })
    }

    @Test
    fun searchFindsTitlesAndTranscriptWords() {
        // The second line goes only into the transcript, so zebra can match the session's words
        // but not its title.
        f.seedSession("Alpha plan\nmeet at the zebra crossing")
        f.seedSession("Beta notes")
        f.connect().launch()
        f.waitUntil("both sessions") { f.hasText("Alpha plan") && f.hasText("Beta notes") }

        f.driver.click(f.driver.byDescription("Search"))
        f.driver.type(field(), "alpha")
        f.waitUntil("the title hit") { f.hasText("Alpha plan") && !f.hasText("Beta notes") }

        f.driver.type(field(), "zebra")
        f.waitUntil("the transcript hit") {
            // A transcript hit shows a snippet row that starts with the workspace name and holds
            // the matched word.
            f.hasText("Alpha plan") && f.driver.texts().any { it.startsWith("proj · ") && "zebra" in it }
        }
        assertTrue(!f.hasText("Beta notes"))
    }

    @Test
    fun sortSwitchesBetweenUpdatedAndManualAndIsRemembered() {
        val first = f.seedSession("First made")
        f.seedSession("Second made")
        // The pause makes the title event appended below happen measurably later than both seeds.
        Thread.sleep(5)
        // The older session changes last: by update it leads, in the harness's own order it follows.
        f.harness.state.locked { f.harness.state.append(first, "session/title", obj("title" to "First made")) }
        f.connect().launch()
        f.waitUntil("both sessions") { f.hasText("First made") && f.hasText("Second made") }
        // The default sort is by update, so First made, touched last, comes first.
        assertTrue(position("First made") < position("Second made"))

        f.driver.click(f.driver.byText("Manual"))
        f.waitUntil("the manual order") { position("Second made") < position("First made") }
        // Remembered: the choice is in the app's settings store, where the next start reads it.
        assertEquals("manual", runBlocking { f.app.hostsStore.sessionSort.first() })
    }
}
