/*
 * Adds the StubHarness port and the fixture's silent port as known ports, launches the Connect
 * screen and runs a scan. The harness appears by its address while the progress line is still
 * showing, since the silent port keeps the sweep from finishing. Cancelling clears both the
 * progress line and the view model's scanning flag, and tapping the found entry connects to the
 * harness.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.app.Application
import com.cynoren.dshmobile.connection.ConnectionPhase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A scan over the known ports finds the stand-in with progress shown; cancel stops it; the found harness connects. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: ConnectFixture

    @Before fun setUp() {
        f = ConnectFixture(folder.root)
        // Ports the app has used before; the silent one keeps the sweep busy until it is cancelled.
        runBlocking {
            f.hostsStore.addKnownPort(f.harness.port)
            f.hostsStore.addKnownPort(f.silent.localPort)
        }
        f.launch()
    }

    @After fun tearDown() = f.close()

    @Test
    fun scanFindsTheHarnessAndUsesIt() {
        val found = "127.0.0.1:${f.harness.port}"
        f.driver.click(f.tappable("Scan"))
        f.waitUntil("the stand-in among the results") { f.shows(found) }
        // Still scanning after the find, because the silent port holds the sweep open.
        assertTrue(f.driver.texts().any { it.startsWith("Scanning the network…") })

        f.driver.click(f.tappable("Cancel"))
        f.waitUntil("the scan to stop") { f.driver.texts().none { it.startsWith("Scanning the network…") } }
        assertFalse(f.viewModel.state.value.scanning)

        // The result row is tapped by its host:port text.
        f.driver.click(f.tappable(found))
        f.waitUntil("the connection") { f.manager.state.value.phase == ConnectionPhase.CONNECTED }
        assertEquals(f.harness.port, f.manager.state.value.host?.port)
    }
}
