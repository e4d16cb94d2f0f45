/*
 * Drives the Connect screen's manual address form through ConnectFixture. One test tries, in turn,
 * a host with a space and no port, a port just released so it refuses, and the fixture's silent
 * socket, which it then cancels. Finally it pastes a padded host from the clipboard and connects
 * to the StubHarness, checking that the host is saved trimmed with a connection time.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import com.cynoren.dshmobile.connection.ConnectionPhase
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Connect by typed (and pasted) host and port; an unusable address or a closed port says why; cancel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectByAddressTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: ConnectFixture

    @Before fun setUp() {
        f = ConnectFixture(folder.root).launch()
    }

    @After fun tearDown() = f.close()

    private fun connect(host: String, port: String) {
        f.driver.type(f.field("Host"), host)
        f.driver.type(f.field("Port"), port)
        f.driver.click(f.tappable("Connect"))
    }

    @Test
    fun connectsByAddressAndExplainsFailures() {
        // A host with a space and an empty port must be rejected as unusable before any attempt.
        connect("my host", "")
        f.waitUntil("the invalid-address message") { f.shows("Invalid address") }

        // Binding port 0 and closing it at once leaves a port with nothing listening, so the
        // connect is refused.
        val closed = ServerSocket(0).use { it.localPort }
        connect("127.0.0.1", "$closed")
        f.waitUntil("the refused message") { f.shows("Connection refused. Is the harness running?") }

        // An address that accepts and never answers keeps the attempt going until it is cancelled.
        connect("127.0.0.1", "${f.silent.localPort}")
        f.waitUntil("the attempt under way") { f.shows("Reaching the harness…") }
        f.driver.click(f.tappable("Cancel"))
        f.waitUntil("the attempt to stop") { !f.shows("Reaching the harness…") }
        assertEquals(ConnectionPhase.DISCONNECTED, f.manager.state.value.phase)
        // A cancelled attempt leaves no failure behind, unlike the refused one before it.
        assertNull(f.manager.state.value.failure)

        // Paste the address from the clipboard, then connect to the stand-in.
        f.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("address", " 127.0.0.1 "))
        // The Host field is cleared first so the pasted text is all it holds.
        f.driver.type(f.field("Host"), "")
        f.driver.click(f.driver.byDescription("Paste pairing link"))
        f.driver.type(f.field("Port"), "${f.harness.port}")
        f.driver.click(f.tappable("Connect"))
        f.waitUntil("the connection") { f.manager.state.value.phase == ConnectionPhase.CONNECTED }
        // single throws unless exactly one remembered host has the harness's port.
        val saved = runBlocking { f.hostsStore.hosts.first() }.single { it.port == f.harness.port }
        assertEquals("127.0.0.1", saved.host)
        assertNotNull(saved.lastConnectedAt)
    }
}
