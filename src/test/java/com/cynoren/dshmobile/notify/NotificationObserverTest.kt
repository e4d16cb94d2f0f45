package com.cynoren.dshmobile.notify

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.core.wire.dto.PromptContentPart
import com.cynoren.dshmobile.data.prompt
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.ui.screens.main.StoreTestApp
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J23: with the app in the background, a turn's end and a question are notified as the settings say, each once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class NotificationObserverTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as StoreTestApp
    private val harness by lazy { StubHarness(folder.newFolder("workspace"), home = folder.root.path).start() }

    @After fun tearDown() {
        app.connectionManager.disconnect()
        harness.shutdown()
        app.scope.cancel()
    }

    private fun titles(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private fun await(what: String, check: () -> Boolean) {
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; notifications: ${titles()}")
    }

    private fun prompt(sessionId: String, text: String) = runBlocking { app.store.prompt(sessionId, listOf(PromptContentPart.Text(text))) }

    private fun turnsEnded() = app.store.conversation.value?.journal.orEmpty().count { it.type == "turn/end" }

    @Test
    fun notifiesTurnsAndQuestionsPerTheSettingsOnce() {
        NotificationObserver(app.store, app.connectionManager, DshNotifications(app), app.hostsStore, app).start()
        val host = runBlocking { app.hostsStore.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = harness.port, tls = false) }
        app.connectionManager.connect(host)
        await("the connection") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED }
        val sessionId = runBlocking { app.store.createSession()!!.also { app.store.openSession(it) } }

        prompt(sessionId, "hello")
        await("the turn-complete notification") { "Turn complete" in titles() }

        // With the setting off, the next turn's end goes unnotified.
        runBlocking { app.hostsStore.setSetting { it.copy(notifyTurnComplete = false) } }
        prompt(sessionId, "once more")
        await("the second turn to end") { turnsEnded() == 2 }

        val raised = AtomicInteger()
        app.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            app.connectionManager.events.collect { if ("\"waterfall\"" in it.toString()) raised.incrementAndGet() }
        }
        prompt(sessionId, "/ask Which colour? | red | blue")
        await("the needs-action notification") { "The agent has a question" in titles() }
        // Dialled again, the harness raises the waiting question anew: still one notification.
        app.connectionManager.retry()
        await("the question raised again") { raised.get() == 2 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("The agent has a question", "Turn complete"), titles().sorted())
    }

    @Test
    fun notifiesAGoalCompleteAndATurnUnderTheSessionsTitle() {
        NotificationObserver(app.store, app.connectionManager, DshNotifications(app), app.hostsStore, app).start()
        val host = runBlocking { app.hostsStore.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = harness.port, tls = false) }
        app.connectionManager.connect(host)
        await("the connection") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED }
        val sessionId = runBlocking { app.store.createSession()!!.also { app.store.openSession(it) } }

        prompt(sessionId, "Release")
        await("the turn-complete notification") { "Turn complete" in titles() }
        prompt(sessionId, "/goal Ship it\n/complete Shipped")
        await("the goal-complete notification") { "Goal complete" in titles() }
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .associate { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(mapOf("Goal complete" to "Ship it", "Turn complete" to "Release"), texts)
    }
}
