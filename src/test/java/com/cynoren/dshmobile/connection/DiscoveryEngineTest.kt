/*
 * Runs DiscoveryEngine.scan over one closed port and the TestHarness port on loopback only. It
 * checks that just the harness is found and that the callbacks agree with the returned list. The
 * engine gets the same HarnessClientFactory wiring as the connection tests, on a DataStore in a
 * temporary folder.
 */
package com.cynoren.dshmobile.connection

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric like the other connection tests: OkHttp then picks the same TLS provider in every test of the run.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiscoveryEngineTest {
    @get:Rule val folder = TemporaryFolder()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val harness = TestHarness().start()

    @After fun tearDown() {
        harness.shutdown()
        scope.cancel()
    }

    @Test
    fun scanOverPortListFindsTheListeningHarness() = runBlocking {
        val dataStore = PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "prefs.preferences_pb") }
        val http = OkHttpClient()
        val engine = DiscoveryEngine(http, HarnessClientFactory(http, RelayCredentialStore(dataStore), HarnessSessionStore(dataStore, http)))
        // A port that was bound and then released, so its probe finds nothing.
        val closed = ServerSocket(0).use { it.localPort }
        val hits = CopyOnWriteArrayList<DiscoveredHost>()
        val progress = CopyOnWriteArrayList<Int>()

        // The addresses argument limits the scan to loopback, so the total is 2 probes: 2 ports
        // times 1 address.
        val found = engine.scan(
            listOf(closed, harness.port),
            onHit = { hits += it },
            onProgress = { probed, total -> progress += probed; assertEquals(2, total) },
            addresses = listOf("127.0.0.1"),
        )

        assertEquals(listOf(harness.port), found.map { it.port })
        assertEquals(found, hits.toList())
        val host = found.single()
        // The harness description was fetched, so the result carries its home directory as well as
        // the trusted flag.
        assertTrue(host.trusted)
        assertEquals("/home/tester", host.description?.home)
        assertEquals("http://127.0.0.1:${harness.port}", host.baseUrl)
        // Sorted because the probes may report in either order; each probe must count up exactly
        // once, giving 1 then 2.
        assertEquals(listOf(1, 2), progress.sorted())
    }
}
