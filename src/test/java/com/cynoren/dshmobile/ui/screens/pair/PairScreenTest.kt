/*
 * Runs PairScreen with a PairViewModel wired to real HostsStore, RelayCredentialStore and
 * ConnectionManager over a temporary DataStore, with a StubRelay in front of a StubHarness. Tests
 * either paste a pairing link from the clipboard or type a link and a code, then count onPaired
 * calls in paired. They also check what was remembered: exactly one host with the relay's
 * fingerprint, a stored token, and a CONNECTED state for that host. The plain Application is
 * enough here because the model is passed straight to the screen.
 */
package com.cynoren.dshmobile.ui.screens.pair

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.HarnessClientFactory
import com.cynoren.dshmobile.connection.HarnessSessionStore
import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.RelayCredentialStore
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.StubRelay
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Pairing through the stand-in relay from the Pair screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PairScreenTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Runs the DataStore, and is cancelled last in teardown so the store stays live while the
     * connection closes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var harness: StubHarness
    private lateinit var relay: StubRelay
    private lateinit var store: HostsStore
    private lateinit var credentials: RelayCredentialStore
    private lateinit var manager: ConnectionManager
    private lateinit var driver: ComposeDriver
    /**
     * Incremented by PairScreen's second callback, and a successful pairing must leave it at
     * exactly 1.
     */
    private var paired = 0

    @Before fun setUp() {
        harness = StubHarness(folder.newFolder("ws")).start()
        // The relay is given the harness's url, so connections that pass the relay end at this
        // harness.
        relay = StubRelay(harness.url).start()
        val context = RuntimeEnvironment.getApplication()
        val dataStore = PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "prefs.preferences_pb") }
        val http = OkHttpClient()
        credentials = RelayCredentialStore(dataStore)
        store = HostsStore(dataStore, credentials, context)
        val factory = HarnessClientFactory(http, credentials, HarnessSessionStore(dataStore, http))
        manager = ConnectionManager(context, factory, store)
        val model = PairViewModel(store, credentials, factory, manager, http)
        driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { PairScreen({}, { paired++ }, model) } }
    }

    @After fun tearDown() {
        // The connection is dropped before the relay and harness stop, and the DataStore's scope
        // goes last.
        manager.disconnect()
        relay.shutdown()
        harness.shutdown()
        scope.cancel()
    }

    private fun waitUntil(what: String, check: () -> Boolean) {
        // Up to 500 checks 20 ms apart, about ten seconds plus idle time. idle() lets the UI
        // settle before each check, and a timeout fails with the texts on screen.
        repeat(500) {
            driver.idle()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; texts on screen: ${driver.texts()}")
    }

    private fun paste(text: String) {
        // The text is put on the system clipboard first, because the paste button reads the link
        // from there.
        val clipboard = driver.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("pairing", text))
        driver.click(driver.byText("Paste pairing link"))
    }

    /** The one remembered host, once the app is connected to the harness through the relay. */
    private fun connectedHost(): HostConfig = runBlocking {
        // Blocks up to 15 seconds for the first CONNECTED state. single() then fails unless
        // exactly one host was stored, and it must be the connected one.
        val state = withTimeout(15_000) { manager.state.first { it.phase == ConnectionPhase.CONNECTED } }
        val host = store.hosts.first().single()
        assertEquals(host.id, state.host?.id)
        assertNotNull(credentials.token(host.id))
        host
    }

    @Test
    fun pastedLinkPairsWithThePinnedKeyAndConnects() {
        // relay.link() carries the relay's key, so the screen reports it verified and the stored
        // host keeps that fingerprint and uses TLS.
        paste(relay.link())
        waitUntil("pairing") { paired == 1 }
        assertTrue(driver.texts().contains("Key verified"))
        val host = connectedHost()
        assertEquals(relay.fingerprint, host.relay?.fingerprint)
        assertTrue(host.useTls)
    }

    @Test
    fun typedLinkAndCodeShowTheRefusalThenPairTrustingTheKeyOnFirstUse() {
        // A secure address with no key in it makes the screen warn at once that the key will be
        // trusted on first use.
        driver.type(driver.byText("Pairing link"), relay.secureUrl)
        assertTrue(driver.texts().contains("First connection: the key will be trusted from now on"))
        // Picks whichever of 111111 and 222222 is not relay.code, so the code is always wrong:
        // with a relay code of 111111 it types 222222.
        driver.type(driver.byText("Pairing code"), if (relay.code == "111111") "222222" else "111111")
        driver.click(driver.byText("Pair"))
        waitUntil("the refusal") { driver.texts().contains("Pairing was rejected") }

        // Retyping the right code in the same form pairs, and the host keeps the key seen on that
        // first connection.
        driver.type(driver.byText("Pairing code"), relay.code)
        driver.click(driver.byText("Pair"))
        waitUntil("pairing") { paired == 1 }
        assertEquals(relay.fingerprint, connectedHost().relay?.fingerprint)
    }

    @Test
    fun linkWithAnotherKeyIsRefused() {
        // The payload's fingerprint is swapped for another that no longer matches the relay's
        // certificate. The screen must refuse it and no host may be stored.
        paste(relay.payload().replace(relay.fingerprint, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))
        waitUntil("the refusal") { driver.texts().contains("The harness certificate couldn't be verified") }
        assertTrue(runBlocking { store.hosts.first() }.isEmpty())
    }
}
