package com.cynoren.dshmobile.ui.screens.connect

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cynoren.dshmobile.connection.ConnectionPhase
import java.net.ServerSocket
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

/** Remembered hosts with their reachability; the last one (or this device's, in its mode) connects at start; tap connects, forget removes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RememberedHostsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: ConnectFixture

    @Before fun setUp() {
        f = ConnectFixture(folder.root)
        // Bound and released, so the port is free and a probe there is refused.
        val closed = ServerSocket(0).use { it.localPort }
        runBlocking {
            f.hostsStore.rememberHost(host = "127.0.0.1", displayName = "closed box", port = closed, tls = false)
            val standIn = f.hostsStore.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = f.harness.port, tls = false)
            // Marking it connected makes it the last host, the one auto-connect picks and the
            // first card listed.
            f.hostsStore.markConnected(standIn.id, System.currentTimeMillis())
        }
    }

    @After fun tearDown() = f.close()

    /**
     * All the text of the clickable card with that name, status line included; empty when the node
     * has no text.
     */
    private fun statusOf(name: String) = f.tappable(name).config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    @Test
    fun listsConnectsAndForgetsRememberedHosts() {
        f.launch()
        // Auto-connect to the last host is on by default.
        f.waitUntil("the last host to connect") { f.manager.state.value.phase == ConnectionPhase.CONNECTED }
        assertEquals(f.harness.port, f.manager.state.value.host?.port)
        f.waitUntil("both probes") { statusOf("stand-in").any { it.startsWith("Reachable") } && statusOf("closed box").any { it.startsWith("Harness unreachable") } }
        // The exact status for a host that is unreachable and was never marked connected.
        assertTrue(statusOf("closed box").contains("Harness unreachable · Never connected"))

        // Disconnected first so that the tap is what brings the connection back.
        f.manager.disconnect()
        f.driver.click(f.tappable("stand-in"))
        f.waitUntil("the tapped host to connect") { f.manager.state.value.phase == ConnectionPhase.CONNECTED }

        // The cards are listed most recently connected first: the second Remove is the closed box's.
        f.driver.click(f.driver.nodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Remove") == true }[1])
        f.waitUntil("the forgotten host to go") { !f.shows("closed box") }
        assertEquals(listOf("stand-in"), runBlocking { f.hostsStore.hosts.first() }.map { it.displayName })

        // A host remembered while the screen shows is probed as well.
        runBlocking { f.hostsStore.rememberHost(host = "127.0.0.1", displayName = "late box", port = ServerSocket(0).use { it.localPort }, tls = false) }
        f.waitUntil("the new host's probe") { statusOf("late box").any { it.startsWith("Harness unreachable") } }
    }

    @Test
    fun connectsToThisDeviceAtStartInItsMode() {
        runBlocking { f.hostsStore.setSetting { it.copy(autoConnectLast = false, connectMode = "loopback") } }
        f.launch()
        f.waitUntil("the harness on this device to connect") { f.manager.state.value.phase == ConnectionPhase.CONNECTED }
        // With autoConnectLast off, this connection can only have come from the loopback mode.
        assertEquals(f.harness.port, f.manager.state.value.host?.port)
    }
}
