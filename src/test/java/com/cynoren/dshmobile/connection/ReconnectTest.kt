/*
 * Checks that losing the harness while a session is open shows the reconnect banner, and that
 * Retry reconnects. The app does not connect to the StubHarness directly but through a local TCP
 * Relay, so stopping the relay drops every socket while the harness and its sessions stay alive.
 * StoreTestApp provides the connection manager and the session store. The test waits until the
 * session data has loaded before it composes ChatScreen alone inside DshTheme. It then covers both
 * a relay drop and a harness that restarts on the same port with new state.
 */
package com.cynoren.dshmobile.connection

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.screens.main.ChatScreen
import com.cynoren.dshmobile.ui.screens.main.StoreTestApp
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The harness going away while connected shows the reconnect banner; back, Retry reconnects and the transcript resumes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class ReconnectTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as StoreTestApp
    private val harness by lazy { StubHarness(folder.newFolder("workspace"), home = folder.root.path).start() }
    /**
     * Lazy, so the harness port exists before the relay reads it.
     */
    private val relay by lazy { Relay(harness.port).start() }
    private var restarted: StubHarness? = null
    private lateinit var driver: ComposeDriver

    /**
     * Clearing the content first disposes the chat screen, so it no longer watches a connection
     * that is about to go.
     */
    @After fun tearDown() {
        // The app leaves the chat screen before it lets the host go (AppRoot routes to Connect).
        if (::driver.isInitialized) {
            (driver.activity as ComponentActivity).setContent {}
            driver.idle()
        }
        app.connectionManager.disconnect()
        relay.stop()
        harness.shutdown()
        restarted?.shutdown()
        app.scope.cancel()
    }

    /**
     * Idles the driver once one exists, otherwise only the main looper. On timeout the error lists
     * the session, whether models and presets have loaded, and the texts on screen.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        repeat(750) {
            if (::driver.isInitialized) driver.idle() else ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(20)
        }
        val store = app.store
        error(
            "timed out waiting for $what; session ${store.conversation.value?.sessionId}, models ${store.models.value != null}, " +
                "presets ${store.agentPresets.value != null}, texts on screen: ${if (::driver.isInitialized) driver.texts() else "none"}",
        )
    }

    private fun shows(part: String) = driver.texts().any { part in it }

    /** Whether the transcript on screen shows the reply to [prompt]. */
    private fun said(prompt: String) = shows("You wrote: \"$prompt\"")

    @Test
    fun theBannerRetriesAndTheTranscriptResumes() {
        // The session and its first turn are created on the harness before connecting, so the app
        // has history to load.
        val session = harness.state.newSession(harness.state.workspaces.values.first().id)
        harness.state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to "first words")))
        runBlocking {
            // The host is remembered at the relay's port, so every connection passes through
            // Relay.
            val host = app.hostsStore.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = relay.port, tls = false)
            app.connectionManager.connect(host)
        }
        waitUntil("the connection") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED && app.store.workspaces.value.isNotEmpty() }
        runBlocking { app.store.openSession(session.id) }
        // The screen starts once the session has loaded, as it does after the drawer opened it.
        waitUntil("the session") { app.store.conversation.value?.sessionId == session.id && app.store.models.value != null && app.store.agentPresets.value != null }
        // Composed only after the session data has loaded.
        driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatScreen({}, {}, false) } }
        waitUntil("the transcript") { said("first words") }

        // Closes the listener and every live connection, which the app sees as a lost harness.
        relay.stop()
        waitUntil("the reconnect banner") { shows("Reconnecting…") }
        // Listens again on the same port, so Retry reaches the same harness with its session.
        relay.start()
        driver.click(driver.byText("Retry"))
        waitUntil("the banner to go") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED && !shows("Reconnecting…") }

        // The session is followed again, its history kept: a turn started on the harness shows.
        harness.state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to "second words")))
        waitUntil("the transcript resumed") { said("second words") }
        // Two assistant replies, one per prompt, so the history from before the drop was kept.
        assertEquals(2, app.store.conversation.value!!.nodes.count { it is AssistantMessageNode })

        // The harness itself stops and starts again on its port at once (its sessions gone): Retry reaches it.
        harness.shutdown()
        waitUntil("the banner again") { shows("Reconnecting…") }
        // Starts on the old port, so the relay forwards to it again.
        restarted = StubHarness(folder.newFolder("again"), home = folder.root.path).start(harness.port)
        driver.click(driver.byText("Retry"))
        waitUntil("the restarted harness") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED && !shows("Reconnecting…") }
    }

    /** A TCP relay on 127.0.0.1 in front of the harness: the harness as the app reaches it; [stop] drops it as a harness going away does. */
    private class Relay(private val target: Int) {
        /**
         * The port is picked once by binding to 0 and then released, so every start reuses it.
         */
        val port = ServerSocket(0).use { it.localPort }
        private val sockets = CopyOnWriteArrayList<java.io.Closeable>()

        fun start() = apply {
            // reuseAddress lets the port be bound again at once after stop closed it.
            val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
            sockets += server
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once stop closes the server, which ends this thread.
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    // If the target is down, the client is closed and the loop waits for the next
                    // client.
                    val upstream = runCatching { Socket("127.0.0.1", target) }.getOrElse { client.close(); continue }
                    sockets += client
                    sockets += upstream
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }

        /**
         * Copies one direction until end of stream, then half-closes the other socket, so the far
         * side sees the end of stream.
         */
        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { to.shutdownOutput() }
        }

        /**
         * The list holds the server and every piped socket, so one pass drops everything; clear
         * lets the next start begin empty.
         */
        fun stop() {
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }
    }
}
