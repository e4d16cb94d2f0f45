/*
 * Exercises ConnectionManager against a local TestHarness, wired by hand on a DataStore file in a
 * temporary folder rather than through Hilt. newManager shares one DataStore between the
 * credentials, the HostsStore and the session store, and keeps the manager so that tearDown can
 * disconnect it. Each test starts a connect, then awaits the manager's state flow until a phase
 * appears, and checks the stage, the failure kind or the stored host.
 */
package com.cynoren.dshmobile.connection

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectionManagerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The DataStore runs in this scope; cancelling it in tearDown releases the preferences file.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Started during construction; JUnit builds a new instance for each test, so every test has
     * its own harness.
     */
    private val harness = TestHarness().start()
    private lateinit var store: HostsStore
    private lateinit var manager: ConnectionManager

    private fun newManager(): ConnectionManager {
        val dataStore = PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "prefs.preferences_pb") }
        val http = OkHttpClient()
        val credentials = RelayCredentialStore(dataStore)
        val context = RuntimeEnvironment.getApplication()
        store = HostsStore(dataStore, credentials, context)
        manager = ConnectionManager(context, HarnessClientFactory(http, credentials, HarnessSessionStore(dataStore, http)), store)
        return manager
    }

    @After fun tearDown() {
        // Skips the disconnect for a test that failed before it built a manager.
        if (::manager.isInitialized) manager.disconnect()
        harness.shutdown()
        scope.cancel()
    }

    /**
     * first suspends until a state matches; withTimeout turns a hang into a
     * TimeoutCancellationException after 15 seconds.
     */
    private suspend fun ConnectionManager.awaitState(check: (ConnectionUiState) -> Boolean): ConnectionUiState =
        withTimeout(15_000) { state.first(check) }

    @Test
    fun connectsToHarnessOnLoopback() = runBlocking {
        val manager = newManager()
        val host = store.rememberHost(host = "127.0.0.1", displayName = "phone", port = harness.port, tls = false)
        manager.connect(host)
        val connected = manager.awaitState { it.phase == ConnectionPhase.CONNECTED }
        assertEquals(ConnectStage.Connected, connected.stage)
        assertEquals("/home/tester", connected.description?.home)
        assertTrue(connected.hasConnected)
        val saved = store.hosts.first().single()
        assertTrue(saved.lastConnectedAt != null)
        assertEquals("/home/tester", saved.description?.home)
    }

    @Test
    fun refusedPortReportsRefused() = runBlocking {
        // Binds an ephemeral port and closes it at once, leaving a port where nothing listens, so
        // the connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val manager = newManager()
        manager.connect(HostConfig(id = "closed", host = "127.0.0.1", port = closed))
        val failed = manager.awaitState { it.phase == ConnectionPhase.DISCONNECTED && it.failure != null }
        assertEquals(ConnectFailure.Refused, failed.failure)
        assertEquals(ConnectStage.Idle, failed.stage)
    }

    @Test
    fun addressThatIsNotAHarnessReportsNotHarness() = runBlocking {
        val web = MockWebServer().apply {
            // A server that answers HTTP, but with a 404 HTML page, must be reported as not a
            // harness rather than as refused.
            enqueue(MockResponse().setResponseCode(404).setBody("<html>not here</html>"))
            start()
        }
        try {
            val manager = newManager()
            manager.connect(HostConfig(id = "web", host = "127.0.0.1", port = web.port))
            val failed = manager.awaitState { it.phase == ConnectionPhase.DISCONNECTED && it.failure != null }
            assertEquals(ConnectFailure.NotHarness, failed.failure)
        } finally {
            web.shutdown()
        }
    }

    @Test
    fun lostConnectionGoesReconnectingAndComesBack() = runBlocking {
        val manager = newManager()
        manager.connect(HostConfig(id = "h", host = "127.0.0.1", port = harness.port))
        manager.awaitState { it.phase == ConnectionPhase.CONNECTED }
        // The harness drops its open streams but keeps listening, so the manager can dial it
        // again.
        harness.dropStreams()
        val lost = manager.awaitState { it.phase == ConnectionPhase.RECONNECTING }
        assertTrue(lost.hasConnected)
        assertTrue(lost.attempts > 0)
        val back = manager.awaitState { it.phase == ConnectionPhase.CONNECTED }
        assertEquals(0, back.attempts)
        // One socket for the first connection and one for the reconnect.
        assertEquals(2, harness.sockets.size)
    }
}
