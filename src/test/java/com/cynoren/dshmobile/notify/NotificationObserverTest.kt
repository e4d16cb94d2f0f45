/*
 * Runs NotificationObserver under Robolectric against a StubHarness reached through the test
 * application's ConnectionManager, and checks what the shadow NotificationManager holds. The
 * single test walks one session through several steps: a turn with an activity in front, a turn
 * after it stops, a turn with notifyTurnComplete off, a completed goal, and a question. It then
 * re-raises the question by retrying the connection. Helpers read every posted notification's
 * title and text, and they poll by idling the main looper between checks, because nothing is
 * posted unless that looper runs.
 */
package com.cynoren.dshmobile.notify

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.core.wire.dto.PromptContentPart
import com.cynoren.dshmobile.data.prompt
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.ui.screens.main.StoreTestApp
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Nothing while the app is in front; in the background, a turn's end, a goal and a question are notified as the settings say, each once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class NotificationObserverTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as StoreTestApp
    /**
     * Lazy so the TemporaryFolder rule has created its root before the harness asks for a folder
     * under it; a field initializer would run before the rule applies.
     */
    private val harness by lazy { StubHarness(folder.newFolder("workspace"), home = folder.root.path).start() }

    /**
     * Disconnects before shutting the harness down, then cancels app.scope, which also ends the
     * event collector launched in the test.
     */
    @After fun tearDown() {
        app.connectionManager.disconnect()
        harness.shutdown()
        app.scope.cancel()
    }

    /** Each notification's title and text. */
    private fun posted(): List<Pair<String, String>> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun titles(): List<String> = posted().map { it.first }

    private fun await(what: String, check: () -> Boolean) {
        // 750 rounds of at least 20 ms each, so the wait gives up after roughly 15 seconds plus
        // the time spent idling.
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; notifications: ${titles()}")
    }

    private fun prompt(sessionId: String, text: String) = runBlocking { app.store.prompt(sessionId, listOf(PromptContentPart.Text(text))) }

    /**
     * Counts turn/end entries in the open conversation's journal; zero when no conversation is
     * loaded.
     */
    private fun turnsEnded() = app.store.conversation.value?.journal.orEmpty().count { it.type == "turn/end" }

    @Test
    fun notifiesTurnsAndQuestionsPerTheSettingsOnce() {
        NotificationObserver(app.store, app.connectionManager, DshNotifications(app), app.hostsStore, app).start()
        val host = runBlocking { app.hostsStore.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = harness.port, tls = false) }
        app.connectionManager.connect(host)
        await("the connection") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED }
        // A null session fails here through the !!. The new session is opened so its conversation
        // is the one turnsEnded reads.
        val sessionId = runBlocking { app.store.createSession()!!.also { app.store.openSession(it) } }

        // While an activity is in front, a turn's end is not notified; once it is stopped, the next one is.
        val front = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        prompt(sessionId, "in front")
        await("the first turn to end") { turnsEnded() == 1 }
        // Gives work set off by the first turn time to finish while the activity is still in
        // front, so its end cannot be notified after the stop.
        Thread.sleep(300)
        front.pause().stop()
        // Advancing the looper clock by a second lets any delayed main-thread work from the stop
        // run before checking that nothing has been posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), titles())
        prompt(sessionId, "hello")
        await("the turn-complete notification") { "Turn complete" in titles() }

        // With the setting off, the next turn's end goes unnotified.
        runBlocking { app.hostsStore.setSetting { it.copy(notifyTurnComplete = false) } }
        prompt(sessionId, "once more")
        // No notification is expected here, so the journal count reaching three is the only sign
        // that this turn has ended.
        await("the third turn to end") { turnsEnded() == 3 }

        // A goal completed is notified with its objective.
        prompt(sessionId, "/goal Ship it\n/complete Shipped")
        await("the goal-complete notification") { "Goal complete" in titles() }

        val raised = AtomicInteger()
        // UNDISPATCHED subscribes the collector before the next prompt is sent, so the first
        // raising of the question is counted.
        app.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Counts events whose text contains the quoted word waterfall. Two means the question
            // was raised once before the retry and once after it.
            app.connectionManager.events.collect { if ("\"waterfall\"" in it.toString()) raised.incrementAndGet() }
        }
        prompt(sessionId, "/ask Which colour? | red | blue")
        await("the needs-action notification") { "The agent has a question" in titles() }
        // Dialled again, the harness raises the waiting question anew: still one notification.
        app.connectionManager.retry()
        await("the question raised again") { raised.get() == 2 }
        // Leaves time for a duplicate notification to be posted before the final count.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // A turn's end carries the session's title, which its first prompt set.
        assertEquals(
            setOf("Turn complete" to "in front", "Goal complete" to "Ship it", "The agent has a question" to "Which colour?"),
            posted().toSet(),
        )
        // The set comparison would hide a repeat of an equal notification; the size shows there
        // are exactly three.
        assertEquals(3, posted().size)
    }
}
