/*
 * Drives the Connect screen in loopback mode through ConnectFixture, with StubTermux installed
 * into PhoneTestApp, whose bridge is swapped for the fixture's. The main test types a free port
 * and starts the harness from the card, answering the permission request the start raises. It
 * waits for the connection and the Started state, then stops the harness and checks the port
 * closes. It then types the port of a separate StubHarness that needs a code and signs in to it. A
 * second test shows that without Termux the card offers neither the start nor the open action.
 */
package com.cynoren.dshmobile.termux

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.PhoneTestApp
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.StubTermux
import com.cynoren.dshmobile.ui.screens.connect.ConnectFixture
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The harness on this phone, started and stopped through Termux (the stand-in), signed in and connected over loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneTestApp::class)
class ThisPhoneTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as PhoneTestApp
    /**
     * Nullable because only one test installs StubTermux; tearDown closes it when present.
     */
    private var termux: StubTermux? = null
    /**
     * Set by launch; tearDown assumes every test has launched.
     */
    private lateinit var f: ConnectFixture

    @After fun tearDown() {
        f.close()
        termux?.close()
    }

    /** The Connect screen, in [mode] when given (as the user last chose it). */
    private fun launch(mode: String? = null) {
        f = ConnectFixture(folder.root)
        // The application's bridge is replaced before the screen starts, so the app and the
        // fixture's controller go through the same TermuxBridge.
        app.bridge = f.bridge
        // The mode is stored before launch so the screen opens already in it.
        if (mode != null) runBlocking { f.hostsStore.setSetting { it.copy(connectMode = mode) } }
        f.launch()
    }

    /** Waits up to a minute: the harness starts as a process of its own. */
    private fun await(what: String, check: () -> Boolean) {
        // The deadline is measured in wall time, so slow idles while the harness process starts
        // reduce the number of checks rather than lengthen the wait.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            f.driver.idle()
            if (check()) return
            Thread.sleep(50)
        }
        error("timed out waiting for $what; texts on screen: ${f.driver.texts()}")
    }

    @Test
    fun startsSignsInConnectsAndStopsTheHarnessThroughTermux() {
        termux = StubTermux(folder.newFolder("termux-home"), folder.newFolder("phone-workspace")).install(app)
        // Denied at first so the start action has to request the permission.
        shadowOf(app).denyPermissions(StubTermux.PERMISSION)
        launch(mode = "loopback")
        // Binding port 0 and releasing it gives a port the system reports free, so nothing should
        // answer there until the harness starts.
        val port = ServerSocket(0).use { it.localPort }
        await("the card of this phone") { f.shows("Open Termux") }
        f.driver.type(f.field("Port"), "$port")
        // The port is probed again: nothing answers there yet.
        await("the start action") { f.shows("Start harness") }
        f.driver.click(f.tappable("Start harness"))

        // Without the permission the app asks for it first.
        val request = shadowOf(f.driver.activity).lastRequestedPermission
        assertEquals(listOf(StubTermux.PERMISSION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(StubTermux.PERMISSION)
        // Robolectric does not deliver the result by itself, so the grant is fed to the activity's
        // callback, after which the start proceeds.
        f.driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        await("the connection over loopback") { f.manager.state.value.phase == ConnectionPhase.CONNECTED }
        // Started carries the typed port and the sign-in state that was reached.
        assertEquals(HarnessControl.Started(port, StartSignIn.SIGNED_IN), f.termux.control.value)
        assertEquals("127.0.0.1:$port", f.manager.state.value.host?.authority)
        await("the stop action") { f.shows("Stop harness") }

        f.driver.click(f.tappable("Stop harness"))
        await("the harness to stop") { f.termux.control.value == HarnessControl.Idle }
        // A ConnectException from a fresh socket is taken to mean nothing listens on the port any
        // more; any other outcome keeps the wait going.
        await("the port to close") { runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException }

        // A harness wanting sign-in on another port: the code goes to the port the card shows.
        val wanting = StubHarness(folder.newFolder("signed"), signIn = true).start()
        try {
            f.driver.type(f.field("Port"), "${wanting.port}")
            await("the sign-in action") { f.shows("Sign in") }
            // The first node carrying Sign in opens the code entry; the last one, once the code is
            // typed, submits it.
            f.driver.click(signIn().first())
            f.driver.type(f.field("Sign-in code"), wanting.signInToken)
            f.driver.click(signIn().last())
            await("the signed-in connection") { f.manager.state.value.run { phase == ConnectionPhase.CONNECTED && host?.port == wanting.port } }
        } finally {
            wanting.shutdown()
        }
    }

    /**
     * Unlike tappable, which demands a single match, this returns every clickable node carrying
     * Sign in, since more than one can show at once.
     */
    private fun signIn() = f.driver.nodes().filter { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Sign in" } == true }

    @Test
    fun withoutTermuxTheCardOffersNoActions() {
        launch(mode = "loopback")
        await("the Termux notice") { f.shows("Termux isn't installed") }
        assertFalse(f.shows("Start harness") || f.shows("Open Termux"))
    }
}
