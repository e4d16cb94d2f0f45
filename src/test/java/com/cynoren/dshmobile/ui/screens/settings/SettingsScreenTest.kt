/*
 * Renders SettingsScreen over a SettingsViewModel built from real stores on a temporary DataStore.
 * The lazy fields are created only when setUp or a test first reads them, and they share one
 * DataStore and OkHttpClient. One test flips every choice and compares the stored AppSettings with
 * the defaults flipped, then runs update checks against StubUpdateFeed servers. The other connects
 * to a StubHarness, clears the stored data and disconnects through the confirmation dialog.
 * Teardown disconnects, stops every server and cancels both this class's scope and StoreTestApp's.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.DiscoveryEngine
import com.cynoren.dshmobile.connection.HarnessClientFactory
import com.cynoren.dshmobile.connection.HarnessSessionStore
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.RelayCredentialStore
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.StubUpdateFeed
import com.cynoren.dshmobile.termux.TermuxBridge
import com.cynoren.dshmobile.termux.TermuxHarnessController
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.screens.main.StoreTestApp
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import com.cynoren.dshmobile.update.UpdateChecker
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The settings screen over the app's own stores, the stand-in harness and the stand-in update feed. */
@RunWith(RobolectricTestRunner::class)
// StoreTestApp hands the screen a session store, as the app's Hilt component would.
@Config(application = StoreTestApp::class)
class SettingsScreenTest {
    @get:Rule val folder = TemporaryFolder()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy because JUnit applies the TemporaryFolder rule after building the instance, and
     * folder.root throws until the folder exists.
     */
    private val dataStore by lazy { PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "prefs.preferences_pb") } }
    private val http = OkHttpClient()
    private val context = RuntimeEnvironment.getApplication()
    private val credentials by lazy { RelayCredentialStore(dataStore) }
    private val store by lazy { HostsStore(dataStore, credentials, context) }
    private val sessions by lazy { HarnessSessionStore(dataStore, http) }
    private val factory by lazy { HarnessClientFactory(http, credentials, sessions) }
    private val manager by lazy { ConnectionManager(context, factory, store) }
    /**
     * Every feed that checkAgainst starts is kept here so teardown can shut it down.
     */
    private val feeds = mutableListOf<StubUpdateFeed>()
    /**
     * Null unless a test starts a harness, hence the safe call in teardown.
     */
    private var harness: StubHarness? = null
    private lateinit var driver: ComposeDriver
    private var backs = 0

    @Before fun setUp() {
        val model = SettingsViewModel(
            store, credentials, manager, UpdateChecker(http, store),
            TermuxHarnessController(TermuxBridge(context), store, sessions), DiscoveryEngine(http, factory),
        )
        // backs counts the screen's back callback, and the disconnect test expects exactly one.
        driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { SettingsScreen({ backs++ }, model) } }
    }

    @After fun tearDown() {
        manager.disconnect()
        harness?.shutdown()
        feeds.forEach { it.shutdown() }
        (context as StoreTestApp).scope.cancel()
        scope.cancel()
    }

    /**
     * Polls up to 500 times 20 ms apart, letting the UI go idle before each check, and fails with
     * the screen's texts.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        repeat(500) {
            driver.idle()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; texts on screen: ${driver.texts()}")
    }

    private fun tap(text: String) = driver.click(driver.byText(text))

    private fun shows(text: String) = driver.texts().contains(text)

    /**
     * Takes one snapshot of the current settings from the store's flow.
     */
    private fun stored(): AppSettings = runBlocking { store.settings.first() }

    private fun checkAgainst(version: String) {
        // Each check gets a new feed that reports the given version. The check waits until the
        // store holds the feed's address before tapping, so it asks that feed, then waits until
        // "Check now" is on screen.
        val feed = StubUpdateFeed(version).start().also(feeds::add)
        driver.type(driver.byText("Update feed address"), feed.url)
        waitUntil("the feed's address to be stored") { runBlocking { store.updateFeed.first() } == feed.url }
        tap("Check now")
        waitUntil("the check") { shows("Check now") }
    }

    @Test
    fun choicesPersistAndTheUpdateCheckAsksTheFeed() {
        // The version line joins the app and harness versions with a middle dot, as the screen
        // formats them.
        assertTrue(shows("App 0.18.0 · Harness 0.2.1-rc.2"))
        tap("Dark")
        // The language pill comes first of the two "System default"s.
        driver.click(driver.nodes().first { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "System default" } == true })
        waitUntil("the language menu") { shows("English") }
        tap("English")
        val toggles = listOf(
            "Reconnect to the last harness", "Connect automatically on the local network", "Connect automatically to this device",
            "Turn complete", "Goal updates", "Needs action", "Stay connected in the background",
        )
        // Each tap flips one toggle from its default, so the expected state is AppSettings() with
        // these seven inverted, plus the dark theme and English.
        toggles.forEach { tap(it) }
        val flipped = AppSettings().run {
            copy(
                autoConnectLast = !autoConnectLast, autoConnectLan = !autoConnectLan, autoConnectLoopback = !autoConnectLoopback,
                notifyTurnComplete = !notifyTurnComplete, notifyGoal = !notifyGoal, notifyNeedsAction = !notifyNeedsAction,
                keepConnectedInBackground = !keepConnectedInBackground, themePreference = "dark", localeOverride = "en",
            )
        }
        waitUntil("the settings to be stored") { stored() == flipped }
        // A new HostsStore over the same DataStore reads back the same values, so they were
        // written to the store, not only held by the first instance.
        assertEquals(flipped, runBlocking { HostsStore(dataStore, credentials, context).settings.first() })

        checkAgainst("0.18.0")
        // A feed reporting 0.18.0, the app's own version, gives the up-to-date message.
        assertTrue(shows("You're up to date"))
        // A newer version is offered by the app's update dialog, not inline.
        checkAgainst("0.19.0")
        // With 0.19.0 neither inline message may appear, and no error either.
        assertTrue(!shows("You're up to date") && !shows("Couldn't reach the update server"))
        // A blank address clears the feed.
        driver.type(driver.byText("Update feed address"), " ")
        // A whitespace-only address is stored as no feed at all, so the flow reads null.
        waitUntil("the feed to be cleared") { runBlocking { store.updateFeed.first() } == null }
    }

    @Test
    fun clearsDataAndDisconnects() = runBlocking {
        val stub = StubHarness(folder.newFolder("ws")).start().also { harness = it }
        val host = store.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = stub.port, tls = false)
        // Gives the recent sessions something to clear.
        store.setLastSessionId(host.id, "s1")
        manager.connect(host)
        withTimeout(15_000) { manager.state.first { it.phase == ConnectionPhase.CONNECTED } }

        tap("Forget saved hosts")
        tap("Clear recent sessions")
        // Both stored lists must be empty before the test goes on.
        waitUntil("the data to be cleared") { runBlocking { store.hosts.first().isEmpty() && store.lastSessions.first().isEmpty() } }

        // Clearing saved hosts leaves the live connection alone, so the section must still show
        // Connected.
        waitUntil("the connection section") { shows("Connected") }
        tap("Disconnect")
        // The dialog's own button, past the section's.
        driver.click(driver.nodes().last { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Disconnect" } == true })
        // The phase is read from state.value right after the dialog's tap, so the disconnect has
        // already taken effect.
        assertEquals(ConnectionPhase.DISCONNECTED, manager.state.value.phase)
        // Confirming the disconnect also navigates back, exactly once.
        assertEquals(1, backs)
    }
}
