/*
 * Composes FeedbackDialog alone over a session seeded on the harness, then checks the feedback the
 * harness stores after each send or removal. The dialog's open flag and message id are held in
 * Compose state, so a test can reopen it or switch messages. launch seeds, connects and opens the
 * session, then waits for the first assistant message id. It then shows the dialog as negative
 * feedback and waits until Send is enabled.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.stubs.StubSession
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.stubs.str
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Thumbs down with a note on a reply, kept by the stand-in, shown again, then cleared. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class FeedbackDialogTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.closeChat()

    private fun sendEnabled() =
        f.driver.nodes().any { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == "Send feedback" } && SemanticsProperties.Disabled !in n.config }

    /** Waits until the dialog has loaded the message's feedback (its Send button turns enabled). */
    private fun loaded() = f.waitUntil("the feedback loaded") { sendEnabled() }

    /**
     * Because open is Compose state, setting it back to true recomposes the dialog. Likewise,
     * changing shown points the dialog at another message.
     */
    private val open = mutableStateOf(true)
    private val shown = mutableStateOf("")

    /** A session with one reply on the stand-in, and the dialog open on that reply; the reply's id. */
    private fun launch(): Pair<StubSession, String> {
        val session = f.seedSession("Judge this reply")
        f.connect()
        runBlocking { f.store.openSession(session.id) }
        val reply = { f.store.conversation.value?.nodes?.filterIsInstance<AssistantMessageNode>()?.firstOrNull()?.messageId }
        // This polls for up to about six seconds. The !! below fails the test if no reply came.
        repeat(300) { if (reply() == null) Thread.sleep(20) }
        val messageId = reply()!!
        shown.value = messageId
        val key = ComposerKey(f.store.activeHostKey!!, session.id)
        f.driver = ComposeDriver.launch {
            DshTheme(ThemePreference.LIGHT) { if (open.value) FeedbackDialog(f.store, key, shown.value, positive = false, onDismiss = { open.value = false }) }
        }
        loaded()
        return session to messageId
    }

    /**
     * single throws unless exactly one text field is on screen.
     */
    private fun note(text: String) = f.driver.type(f.driver.nodes().single { SemanticsActions.SetText in it.config }, text)

    @Test
    fun storesListsAndClearsANote() {
        val (session, messageId) = launch()
        note("Too vague")
        f.driver.click(f.driver.byText("Send feedback"))
        f.waitUntil("the feedback stored") { !open.value }
        // The harness keeps feedback per message id as an object with kind and note.
        val stored = f.harness.state.locked { session.feedback[messageId] }!!
        assertEquals("negative" to "Too vague", stored.str("kind") to stored.str("note"))

        // Reopening the dialog loads the stored feedback, so the note shows again and Remove can
        // clear it.
        open.value = true
        loaded()
        f.waitUntil("the stored note") { f.hasText("Too vague") }
        f.driver.click(f.driver.byText("Remove"))
        f.waitUntil("the feedback cleared") { !open.value }
        assertEquals(null, f.harness.state.locked { session.feedback[messageId] })
    }

    @Test
    fun feedbackGivenElsewhereMeanwhileIsNotOverwrittenUnseen() {
        val (session, messageId) = launch()
        // Another client rates the reply while the dialog is open.
        f.harness.state.methods.getValue("messageFeedback/put")(obj("request" to obj("sessionId" to session.id, "messageId" to messageId, "kind" to "positive")))
        note("Mine")
        f.driver.click(f.driver.byText("Send feedback"))
        // The first send is refused with version-conflict and leaves the other client's positive
        // rating in place. The second send goes through and stores the note.
        f.waitUntil("the conflict shown") { f.hasText("version-conflict") }
        assertEquals("positive", f.harness.state.locked { session.feedback[messageId] }!!.str("kind"))

        f.driver.click(f.driver.byText("Send feedback"))
        f.waitUntil("the feedback stored") { !open.value }
        assertEquals("Mine", f.harness.state.locked { session.feedback[messageId] }!!.str("note"))
    }

    @Test
    fun anotherMessageKeepsSendOffUntilItsFeedbackLoads() {
        launch()
        // The stand-in answers the list for the other message only once the lock is let go.
        synchronized(f.harness.state.lock) {
            shown.value = "another message"
            f.driver.idle()
            assertFalse(sendEnabled())
        }
        loaded()
    }
}
