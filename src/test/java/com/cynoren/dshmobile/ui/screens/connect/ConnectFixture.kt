/*
 * Builds one object graph for the Connect screen tests. A preference DataStore in the given folder
 * backs the credential, hosts and session stores, and one OkHttpClient serves every client.
 * ConnectionManager, TermuxHarnessController and a lazily created ConnectViewModel sit on top. The
 * StubHarness starts at construction; launch then renders ConnectScreen through ComposeDriver, and
 * tests find semantics nodes by text or label and wait with waitUntil. close tears down in order:
 * disconnect, clear the view models, let the UI settle, then release the silent socket, the
 * harness and the scope.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.DiscoveryEngine
import com.cynoren.dshmobile.connection.HarnessClientFactory
import com.cynoren.dshmobile.connection.HarnessSessionStore
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.MdnsDiscovery
import com.cynoren.dshmobile.connection.RelayCredentialStore
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.termux.TermuxBridge
import com.cynoren.dshmobile.termux.TermuxHarnessController
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's connection classes wired by hand (as the Hilt graph would), the stand-in harness on
 * 127.0.0.1, and a [ConnectViewModel] for the Connect screen.
 */
class ConnectFixture(folder: File) {
    /**
     * SupervisorJob keeps one failing child from cancelling the others; close cancels the whole
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val app = RuntimeEnvironment.getApplication()
    val harness = StubHarness(File(folder, "workspace").apply { mkdirs() }, home = folder.path).start()
    /**
     * One DataStore on one file, shared by every store below, since DataStore allows only one
     * active instance per file in a process.
     */
    private val dataStore = PreferenceDataStoreFactory.create(scope = scope) { File(folder, "prefs.preferences_pb") }
    val http = OkHttpClient()
    private val credentials = RelayCredentialStore(dataStore)
    val hostsStore = HostsStore(dataStore, credentials, app)
    val sessions = HarnessSessionStore(dataStore, http)
    private val clients = HarnessClientFactory(http, credentials, sessions)
    val manager = ConnectionManager(app, clients, hostsStore)
    val bridge = TermuxBridge(app)
    val termux = TermuxHarnessController(bridge, hostsStore, sessions)
    private val viewModels = ViewModelStore()
    /**
     * Set only by launch; waitUntil and close check isInitialized so they also work before the
     * screen is shown.
     */
    lateinit var driver: ComposeDriver

    /** A port that accepts connections and never answers, so an attempt there stays under way. */
    val silent = ServerSocket(0)

    /**
     * Created on first use through a ViewModelProvider over a local ViewModelStore, so clearing
     * that store in close clears the model.
     */
    val viewModel: ConnectViewModel by lazy {
        val factory = viewModelFactory {
            initializer { ConnectViewModel(manager, DiscoveryEngine(http, clients), MdnsDiscovery(app), hostsStore, sessions, termux) }
        }
        ViewModelProvider(viewModels, factory)[ConnectViewModel::class.java]
    }

    fun launch(): ConnectFixture = apply {
        driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ConnectScreen(null, {}, {}, { _ -> }, viewModel) } }
    }

    /** Lets the app, its view model and the stand-in work until [check] holds. */
    fun waitUntil(what: String, check: () -> Boolean) {
        // 500 rounds of at least 20 ms, so roughly 10 seconds before failing. Before launch there
        // is no driver, so only the main looper is run.
        repeat(500) {
            if (::driver.isInitialized) driver.idle() else shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what" + if (::driver.isInitialized) "; texts on screen: ${driver.texts()}" else "")
    }

    /**
     * Exact match against each text on screen; a partial text does not count.
     */
    fun shows(text: String) = driver.texts().any { it == text }

    /** The clickable node that carries [text] (buttons, cards, section actions). */
    fun tappable(text: String): SemanticsNode = driver.nodes().single {
        SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { s -> s.text == text } == true
    }

    /** The text field labelled [label]. */
    fun field(label: String): SemanticsNode = driver.nodes().single {
        // Only nodes that accept SetText qualify, so a label or button with the same text is not
        // matched.
        SemanticsActions.SetText in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { s -> s.text == label } == true
    }

    fun close() {
        manager.disconnect()
        viewModels.clear()
        if (::driver.isInitialized) driver.idle()
        silent.close()
        harness.shutdown()
        scope.cancel()
    }
}
