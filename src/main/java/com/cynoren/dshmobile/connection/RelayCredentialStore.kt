/*
 * Keeps one relay bearer token per remembered host id in the preferences DataStore, under
 * "relay_token:" followed by the id. put overwrites an existing token, token reads the latest
 * snapshot, and clear and clearAll remove one token or all of them. HostsStore calls clear and
 * clearAll when it forgets hosts.
 */
package com.cynoren.dshmobile.connection

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** The relay bearer tokens claimed at pairing, one per remembered host id. */
@Singleton
class RelayCredentialStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    suspend fun put(hostId: String, token: String) {
        dataStore.edit { it[keyOf(hostId)] = token }
    }

    suspend fun token(hostId: String): String? = dataStore.data.first()[keyOf(hostId)]

    suspend fun clear(hostId: String) {
        dataStore.edit { it.remove(keyOf(hostId)) }
    }

    suspend fun clearAll() {
        // Keys are found by prefix, so this also removes tokens whose host ids are no longer
        // remembered, and it leaves every other preference alone.
        dataStore.edit { prefs ->
            prefs.asMap().keys.filter { it.name.startsWith(PREFIX) }.forEach { prefs.remove(it) }
        }
    }

    private fun keyOf(hostId: String) = stringPreferencesKey(PREFIX + hostId)

    private companion object {
        const val PREFIX = "relay_token:"
    }
}
