/*
 * Drives MainActivity end to end under Robolectric against a StubHarness in a temporary folder,
 * through a ComposeDriver that reads the semantics tree. The harness, the activity and the driver
 * are lazy, so each starts only when a test first touches it. The ConnectionManager comes from the
 * application's singleton component and outlives each activity, so tearDown has to disconnect it
 * explicitly. The helpers poll: a lookup is retried until it stops throwing, with a few frames run
 * between tries.
 */
package com.cynoren.dshmobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.KeepAliveWorker
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.StubRelay
import com.cynoren.dshmobile.testing.ComposeDriver
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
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

/** The app starts on the Connect screen and, connected to the stand-in harness, shows the main screen and its drawer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val harness by lazy { StubHarness(folder.newFolder("workspace"), home = folder.root.path).start() }
    private val deps = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), KeepAliveWorker.WorkerEntryPoint::class.java)
    private val manager = deps.connectionManager()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val driver by lazy { ComposeDriver(activity.get()).apply { idle() } }

    /**
     * Takes the one node that has both the given action and exactly this text, so a plain label
     * with the same words is skipped; single throws when none or several match, which lets waitFor
     * retry it.
     */
    private fun labelled(text: String, action: SemanticsPropertyKey<*>): SemanticsNode = driver.nodes().single {
        action in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { s -> s.text == text } == true
    }
    // Connected with no session open, the main screen shows loading skeletons that never stop: let it run a few
    // frames instead of waiting for it to settle.
    private fun settle() { runCatching { driver.idle(10) } }
    /**
     * Invokes the click lambda directly rather than sending a pointer event; the !! fails if the
     * node's action has no lambda.
     */
    private fun tap(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!.invoke(); settle() }
    /**
     * Returns the first result that does not throw. After 30 seconds it calls what once more
     * outside runCatching, so the test fails with the lookup's own exception.
     */
    private fun <T> waitFor(what: () -> T): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { runCatching(what).onSuccess { return it }; settle(); Thread.sleep(20) }
        return what()
    }
    /**
     * check throws while done() is false, and waitFor treats that as a reason to retry.
     */
    private fun waitUntil(what: String, done: () -> Boolean) = waitFor { check(done()) { "timed out waiting for $what" } }

    /**
     * Disconnect comes first, while the harness still answers, and the activity is destroyed last.
     */
    @After fun tearDown() {
        manager.disconnect()
        settle()
        harness.shutdown()
        // The main screen's skeletons never settle: the activity goes, so the next test's screen can.
        activity.pause().stop().destroy()
        driver.idle()
    }

    @Test
    fun startsOnConnectAndOpensTheMainScreenOnceConnected() {
        // byText throws if the text is missing, which asserts that the app opens on the Connect
        // screen.
        driver.byText("Connect to the harness running your coding agent.")
        driver.type(labelled("Host", SemanticsActions.SetText), "127.0.0.1")
        driver.type(labelled("Port", SemanticsActions.SetText), "${harness.port}")
        tap(labelled("Connect", SemanticsActions.OnClick))
        // The sessions button appears only once the main screen is up, so the wait covers the
        // whole connect.
        tap(waitFor { driver.byDescription("Open sessions") })
        waitFor { driver.byText("New session") }
    }

    /** A pairing link pasted into the host field pairs through the relay as if scanned; only the relay is remembered, and it connects by itself at the next start. */
    @Test
    fun pairingLinkInTheHostFieldPairsThroughTheRelay() {
        val relay = StubRelay(harness.url).start()
        try {
            driver.type(labelled("Host", SemanticsActions.SetText), relay.link())
            tap(labelled("Connect", SemanticsActions.OnClick))
            waitFor { driver.byDescription("Open sessions") }
            // single fails if anything besides the relay entry, such as the harness address, was
            // remembered.
            val remembered = runBlocking { deps.hostsStore().hosts.first() }.single()
            assertEquals(relay.fingerprint, remembered.relay?.fingerprint)
            assertEquals(remembered.id, manager.state.value.host?.id)
            // In Settings the relay, not the last harness, is to connect by itself.
            tap(driver.byDescription("Open sessions"))
            tap(waitFor { driver.byText("Settings") })
            tap(waitFor { driver.byText("Reconnect to the last harness") })
            tap(driver.byText("Connect automatically through the relay"))
            tap(driver.byDescription("Back"))
            // Back on the Connect screen, in Relay mode, the paired relay reads reachable: its probe had the relay's token.
            manager.disconnect()
            tap(waitFor { driver.byText("Relay") })
            // Waits for any text that starts with "Reachable", which the relay's probe puts on the
            // Connect screen.
            waitFor { driver.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith("Reachable") } == true } }
            // At the next start the relay connects.
            val settings = deps.hostsStore().settings
            // The settings are written asynchronously, so the test waits for all three values
            // before the next start reads them.
            waitUntil("the settings to be stored") { runBlocking { settings.first() }.run { autoConnectRelay && !autoConnectLast && connectMode == "relay" } }
            // A new activity acts as the next start. The manager is the same singleton, now
            // disconnected, so reaching CONNECTED means the new start dialled the relay on its
            // own.
            val next = Robolectric.buildActivity(MainActivity::class.java).setup()
            try {
                waitUntil("the relay to connect") { manager.state.value.phase == ConnectionPhase.CONNECTED }
                assertEquals(remembered.id, manager.state.value.host?.id)
            } finally {
                next.pause().stop().destroy()
            }
        } finally {
            relay.shutdown()
        }
    }
}
