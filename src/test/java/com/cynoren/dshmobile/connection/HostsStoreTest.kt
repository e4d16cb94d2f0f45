/*
 * Checks HostsStore persistence on a real preferences file: remembering, ordering, updating and
 * forgetting hosts, the settings, and removing a relay token. open builds a DataStore, the
 * credential store and the HostsStore in a fresh scope. close cancels every scope it created,
 * which lets the same file be opened again to prove that the data survived.
 */
package com.cynoren.dshmobile.connection

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class HostsStoreTest {
    @get:Rule val folder = TemporaryFolder()

    private val scopes = mutableListOf<CoroutineScope>()

    /** A store on the given preferences file; DataStore allows one live instance per file, so [close] the old one first. */
    private fun open(file: File): Pair<HostsStore, RelayCredentialStore> {
        // Each scope is recorded so close can cancel it; that releases the file for the next open.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes += it }
        val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(scope = scope) { file }
        val credentials = RelayCredentialStore(dataStore)
        return HostsStore(dataStore, credentials, RuntimeEnvironment.getApplication()) to credentials
    }

    /**
     * Also called in the middle of the test, before the file is reopened.
     */
    @After fun close() = scopes.forEach { it.cancel() }

    @Test
    fun remembersListsAndForgetsHostsAndKeepsSettingsAcrossInstances() = runBlocking {
        val file = File(folder.root, "prefs.preferences_pb")
        val (store, credentials) = open(file)
        // Stored as a LAN host, which the last assertion checks after reopening.
        val lan = store.rememberHost(host = "192.168.1.20", displayName = "desk", port = 3080, tls = false)
        val relay = store.rememberHost(
            host = "relay.example", displayName = "relay", port = 443, tls = false,
            relay = RelayIdentity("dev1", useTls = true, fingerprint = null, tokenExpiresAt = 0L), relayBasePath = "/r",
        )
        credentials.put(relay.id, "token")
        // The relay gets the later time, 2000 against 1000, so it must be listed first.
        store.markConnected(relay.id, 2_000L)
        store.markConnected(lan.id, 1_000L)
        store.setSetting { it.copy(autoConnectLast = false, themePreference = "dark", localeOverride = "pt") }

        // Most recently connected first; remembering the same address again updates, not duplicates.
        assertEquals(listOf(relay.id, lan.id), store.hosts.first().map { it.id })
        // The same host and port as the LAN entry, so the name changes in place and the list keeps
        // two entries.
        store.rememberHost(host = "192.168.1.20", displayName = "desk 2", port = 3080, tls = false)
        assertEquals(listOf("relay", "desk 2"), store.hosts.first().map { it.displayName })
        // The URL uses https even though tls is false, because the relay identity asks for TLS;
        // its base path "/r" is appended.
        assertEquals("https://relay.example:443/r", store.hosts.first().first().baseUrl)

        store.forget(relay.id)
        assertEquals(listOf(lan.id), store.hosts.first().map { it.id })
        // Forgetting a host also removes its relay token from the credential store.
        assertNull(credentials.token(relay.id))

        close()
        val (again, _) = open(file)
        val settings = again.settings.first()
        assertEquals(false, settings.autoConnectLast)
        assertEquals("dark", settings.themePreference)
        assertEquals("pt", settings.localeOverride)
        assertEquals(listOf("desk 2"), again.hosts.first().map { it.displayName })
        assertTrue(again.hosts.first().single().belongsTo("lan"))
    }
}
