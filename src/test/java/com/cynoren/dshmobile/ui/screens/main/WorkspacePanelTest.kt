/*
 * Fills a project folder with a 600-line text file, markdown, HTML, a 4x3 PNG and a one-page PDF,
 * then composes WorkspacePanels alone for a connected session and walks its Files and Terminal
 * sections. open() shows the file list and taps a clickable node holding an entry's name. Previews
 * are checked through semantics or, for HTML and the terminal, through Robolectric's shadow of the
 * WebView found in the window's views. The terminal is driven from the page's side by calling the
 * object registered as TerminalHost directly.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The workspace panel over the stand-in's folder: files, previews, a change on disk, the terminal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class WorkspacePanelTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture
    private lateinit var root: File

    @Before fun setUp() {
        root = folder.newFolder("proj")
        File(root, "notes.txt").writeText((1..600).joinToString("\n") { "line $it" })
        File(root, "readme.md").writeText("# Title\n\nSome **bold** words.\n")
        File(root, "page.html").writeText("<h1>Hello page</h1>")
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", File(root, "pic.png"))
        // A minimal one-page PDF, just enough for the preview to show page controls.
        File(root, "doc.pdf").writeText("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
        f = DrawerFixture(root)
    }

    @After fun tearDown() = f.closeChat()

    /**
     * Recursive: true when this node's own Text, or any descendant's, contains part as a
     * substring.
     */
    private fun SemanticsNode.holds(part: String): Boolean =
        config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { part in it.text } || children.any { it.holds(part) }

    /** Shows the files section and opens the entry named [name]. */
    private fun open(name: String) {
        f.driver.click(f.driver.byText("Files"))
        f.waitUntil("the entry $name") { f.shows(name) }
        // holds() also looks at children, so a clickable container and the entry inside it can
        // both match, and the last match is taken.
        f.driver.click(f.driver.nodes().last { SemanticsActions.OnClick in it.config && it.holds(name) })
    }

    private fun webView(): WebView {
        // Depth-first search of a view tree that returns the first WebView it meets.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Every window root is searched, so a WebView in a dialog or popup is found too.
        // firstNotNullOf throws when none holds one.
        return f.driver.roots().firstNotNullOf { find(it.view) }
    }

    /** What the terminal's page would post: the app's side of the bridge gets it. */
    private fun post(message: String) {
        // Robolectric's shadow keeps the objects given to addJavascriptInterface by name.
        // postMessage is invoked by reflection with access forced, since the test cannot call it
        // through the bridge's type.
        val bridge = shadowOf(webView()).getJavascriptInterface("TerminalHost")
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    }

    @Test
    fun browsesPreviewsWatchesAndRunsTheTerminal() {
        val session = f.seedSession("Look around")
        f.connect()
        // activeHostKey!! requires connect() to have set an active host. The panel state is looked
        // up by that host and the session's id.
        f.driver = ComposeDriver.launch {
            DshTheme(ThemePreference.LIGHT) { WorkspacePanels(f.store, f.store.panels[ComposerKey(f.store.activeHostKey!!, session.id)], {}) }
        }
        f.waitUntil("the folder's files") { listOf("notes.txt", "readme.md", "pic.png", "doc.pdf").all { f.shows(it) } }

        open("notes.txt")
        f.waitUntil("the first page") { f.shows("line 500") && f.hasText("Load more") }
        f.driver.click(f.driver.byText("Load more"))
        f.waitUntil("the next page") { f.shows("line 600") && !f.hasText("Load more") }

        open("pic.png")
        f.waitUntil("the image") { f.driver.nodes().any { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.contains("pic.png") } }

        open("doc.pdf")
        f.waitUntil("the PDF's pages") { f.hasText("Previous") && f.hasText("Next") }

        open("readme.md")
        // The heading's text is shown without its "# " marker, so the markdown was rendered rather
        // than shown raw.
        f.waitUntil("the markdown") { f.hasText("Title") && !f.shows("# Title") }
        // Only the file on disk changes, with no tap, so the preview must pick up the change by
        // itself.
        File(root, "readme.md").writeText("# Changed on disk\n")
        f.waitUntil("the changed file") { f.hasText("Changed on disk") }

        open("page.html")
        // runCatching keeps polling while no WebView exists yet, since webView() throws until one
        // is in a window.
        f.waitUntil("the HTML page") { runCatching { shadowOf(webView()).lastLoadDataWithBaseURL?.data }.getOrNull() == "<h1>Hello page</h1>" }
        f.driver.click(f.driver.byDescription("Open on computer"))
        // extras.opened holds every path the harness was asked to open, and it must be exactly
        // this one file.
        f.waitUntil("the file opened on the host") { f.harness.state.extras.opened == listOf(File(root, "page.html").path) }
        assertFalse(f.hasText("Couldn't open on the computer"))

        f.driver.click(f.driver.byText("Terminal"))
        // A ready message from the page makes the app attach and send a snapshot, which it does by
        // evaluating JavaScript in the WebView.
        post("""{"type":"ready"}""")
        f.waitUntil("the terminal attached") { "snapshot" in shadowOf(webView()).lastEvaluatedJavascript.orEmpty() }
        post("""{"type":"input","data":"echo hi\n"}""")
        // The shell's output reaches the page inside the JSON the app evaluates, so the check
        // looks for "data":"hi in the last script.
        f.waitUntil("the shell's output") { "\"data\":\"hi" in shadowOf(webView()).lastEvaluatedJavascript.orEmpty() }
    }
}
