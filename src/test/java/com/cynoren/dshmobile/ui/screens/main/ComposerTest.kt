/*
 * Drives the chat screen's composer end to end under Robolectric, against a StubHarness serving a
 * temporary project folder. A fresh DrawerFixture connects the app, seeds a session and opens its
 * chat. One long test then types, attaches, references, runs a command, steers, queues and
 * cancels, in that order. Each step waits on the harness's log or state, or on the screen, before
 * the next one starts. GraphicsMode NATIVE makes the window really draw, so glyphShows can read
 * pixels from the rendered bitmap.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.graphics.Color
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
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
import org.robolectric.annotation.GraphicsMode

/** The composer of the chat screen against the stand-in harness. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposerTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        // Each test gets its own harness over a new "proj" folder. The @ reference step later
        // writes main.kt into this folder so the picker can list it.
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.closeChat()

    @Test
    fun promptAttachmentsCommandsStopAndSteer() {
        val session = f.seedSession("Hello")
        f.connect()
        f.launchChat(session)

        // The button shows its glyph (white on the disk) at rest, as Send and, below, as Stop.
        f.driver.type(f.composerField(), "x")
        // This is checked right after typing, while the button is in its Send state. It passes
        // when any pixel in the middle half of the button is near white.
        assertTrue("the Send glyph", glyphShows("Send"))

        // A typed prompt is sent and answered.
        f.sendPrompt("What changed today")
        // The wait needs both the harness's logged assistant message and the echoed text on
        // screen, so the assertion below runs only after the whole round trip.
        f.waitUntil("the reply") { f.logged(session, "assistant/message", "What changed today") && f.shows("You wrote: \"What changed today\"") }
        assertTrue(f.logged(session, "user/message", "What changed today"))

        // A file and a picture attach through the "+" sheet, the file uploads, and both go with the prompt.
        val notes = File(folder.root, "notes.txt").apply { writeText("twelve bytes") }
        f.driver.click(f.driver.byDescription("Attach"))
        f.driver.click(f.driver.byText("Attach file"))
        // pickResult answers the picker opened from the sheet with this file's Uri. The upload
        // check expects the length of "twelve bytes", which is 12 characters, shown as "12 B".
        f.pickResult(Uri.fromFile(notes))
        f.waitUntil("the upload") { f.shows("12 B") }
        // This writes a 3×2 RGB PNG, whose size the reply quotes back as "an image of 3×2".
        val picture = File(folder.root, "dot.png").apply { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", this) }
        f.driver.click(f.driver.byDescription("Attach"))
        // This item is matched by the exact text "Attach", which keeps it apart from "Attach file"
        // and from the "+" button found by description.
        f.driver.click(f.driver.byText("Attach"))
        f.pickResult(Uri.fromFile(picture))
        // The attached picture shows in the draft as a node described "Remove image". Nodes
        // without a content description count as having none.
        f.waitUntil("the picture") { f.driver.nodes().any { "Remove image" in it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() } } }
        f.sendPrompt("See both")
        // One reply must name both attachments, proving they went with the same prompt.
        f.waitUntil("the reply with attachments") { f.logged(session, "assistant/message", "the file notes.txt (12 bytes)") && f.logged(session, "assistant/message", "an image of 3×2") }
        // The picture shows in the transcript, its bytes read back from the harness.
        f.waitUntil("the picture in the transcript") { f.driver.nodes().any { "Open image" in it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() } } }

        // An @ reference and a slash command are put into the draft.
        File(folder.root, "proj/main.kt").writeText("fun main() {}")
        f.driver.type(f.composerField(), "Look at @")
        f.waitUntil("the reference picker") { f.shows("main.kt") }
        // This taps the first node whose text contains main.kt, which is the picker row. The draft
        // then holds the reference followed by one space.
        f.driver.click(f.driver.nodes().first { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.any { "main.kt" in it.text } })
        assertEquals("Look at @main.kt ", f.composerField().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
        // Accepting the reference also puts a node described "Open File" on screen.
        assertTrue(f.driver.nodes().any { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() }.any { "Open File" in it } })
        f.driver.type(f.composerField(), "/ti")
        // Typing "/ti" narrows the command list so "/title" can be tapped. The tap fills the draft
        // with the command and a trailing space.
        f.tapAndSettle(f.driver.byText("/title"))
        assertEquals("/title ", f.composerField().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
        f.sendPrompt("/title Renamed by command")
        // The harness carries out /title on the session object the test holds, so its title is
        // read directly.
        f.waitUntil("the new title") { session.title == "Renamed by command" }

        // While a turn runs, Send is Stop: a second prompt is steered into it and a third queued from its hold menu; a tap cancels the turn.
        f.sendPrompt("/tool sleep 20")
        // "/tool sleep 20" keeps a turn running long enough to steer and queue into it. The store
        // must report running before Stop replaces Send.
        f.waitUntil("the running turn") { f.store.conversation.value?.running == true }
        f.waitUntil("the Stop glyph") { glyphShows("Stop") }
        f.driver.type(f.composerField(), "Steer this way")
        // Holding Stop opens its menu. Steer sends the current draft into the running turn, and
        // Queue holds the next one back.
        f.hold(f.driver.byDescription("Stop"))
        f.driver.click(f.driver.byText("Steer"))
        f.driver.type(f.composerField(), "And then this")
        f.hold(f.driver.byDescription("Stop"))
        f.driver.click(f.driver.byText("Queue"))
        f.waitUntil("the queue") {
            // The inbox keeps entries in arrival order, with placement as a JSON string, hence the
            // trimmed quotes. So the steered prompt comes first and the queued one second.
            f.harness.state.locked { session.inbox.map { it["placement"].toString().trim('"') } } == listOf("steering", "queued")
        }
        // A plain tap on Stop cancels the turn, and the harness logs turn/end with "cancelled".
        f.driver.click(f.driver.byDescription("Stop"))
        f.waitUntil("the turn stopped") { f.store.conversation.value?.running == false && f.logged(session, "turn/end", "cancelled") }
    }

    /** Whether the middle of the button described [description] holds white pixels as the window draws it. */
    private fun glyphShows(description: String): Boolean {
        // This samples the middle half of the button's window bounds. For a 40×40 button centred
        // at (100, 200), x spans 90..110 and y spans 190..210. A single pixel with all three
        // channels above 220 counts as the white glyph.
        val b = f.driver.byDescription(description).boundsInWindow
        val bitmap = f.driver.bitmap()
        val xs = (b.center.x - b.width / 4).toInt()..(b.center.x + b.width / 4).toInt()
        val ys = (b.center.y - b.height / 4).toInt()..(b.center.y + b.height / 4).toInt()
        return xs.any { x -> ys.any { y -> bitmap.getPixel(x, y).let { Color.red(it) > 220 && Color.green(it) > 220 && Color.blue(it) > 220 } } }
    }
}
