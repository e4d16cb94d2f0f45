/*
 * Keeps the remembered hosts and the app's settings in the preferences DataStore, exposes each as
 * a Flow and changes them through suspend edits. Hosts live as one JSON list under Keys.HOSTS.
 * editHosts decodes, changes and re-encodes that list within a single DataStore edit, so two edits
 * cannot overwrite each other's changes. Settings are separate keys, read back by settingsOf with
 * AppSettings defaults filling the gaps. Forgetting hosts also clears their relay tokens in
 * RelayCredentialStore, which uses the same host id.
 */
package com.cynoren.dshmobile.connection

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.cynoren.dshmobile.core.wire.dto.HostDescription
import com.cynoren.dshmobile.core.wire.wireJson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Remembered hosts and the app's settings, in the app's preferences [DataStore]. The edits are
 * the pure functions of the `*Edit.kt` files; forgetting a host also drops its relay token.
 */
@Singleton
class HostsStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val credentials: RelayCredentialStore,
    @ApplicationContext context: Context,
) {
    /**
     * These strings are the stored key names, so renaming one leaves whatever is already saved
     * under the old name unread.
     */
    object Keys {
        val HOSTS = stringPreferencesKey("hosts")
        val PORTS = stringPreferencesKey("known_ports")
        val LAST_SESSIONS = stringPreferencesKey("last_sessions")
        val CONNECT_MODE = stringPreferencesKey("connect_mode")
        val DISMISSED_UPDATE = stringPreferencesKey("dismissed_update")
        val SESSION_SORT = stringPreferencesKey("session_sort")
        val THEME = stringPreferencesKey("theme")
        val LOCALE = stringPreferencesKey("locale")
        val UPDATE_FEED = stringPreferencesKey("update_feed")
        val AUTO_LAST = booleanPreferencesKey("auto_connect_last")
        val AUTO_LAN = booleanPreferencesKey("auto_connect_lan")
        val AUTO_LOOPBACK = booleanPreferencesKey("auto_connect_loopback")
        val AUTO_START_LOOPBACK = booleanPreferencesKey("auto_start_loopback_harness")
        val AUTO_RELAY = booleanPreferencesKey("auto_connect_relay")
        val BACKGROUND = booleanPreferencesKey("keep_connected_background")
        val NOTIFY_TURN = booleanPreferencesKey("notify_turn_complete")
        val NOTIFY_GOAL = booleanPreferencesKey("notify_goal")
        val NOTIFY_ACTION = booleanPreferencesKey("notify_needs_action")
        val UPDATE_CHECK = booleanPreferencesKey("update_check")
    }

    /**
     * The same serializers both decode and encode, so what editHosts writes is what the flows read
     * back.
     */
    internal val hostsSerializer: KSerializer<List<HostConfig>> = ListSerializer(HostConfig.serializer())
    internal val lastSessionsSerializer: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())

    /** Remembered hosts, the most recently connected first. */
    val hosts: Flow<List<HostConfig>> = HostsListFlow(dataStore.data, this)

    /**
     * settingsOf runs on every preferences change, host edits included, so collectors can see the
     * same settings emitted again.
     */
    val settings: Flow<AppSettings> = dataStore.data.map(::settingsOf)

    /** Ports the loopback and LAN sweeps try, in the order they were added. */
    val knownPorts: Flow<List<Int>> = dataStore.data.map { prefs ->
        prefs[Keys.PORTS].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
    }

    /** host id -> the session last open on it. */
    val lastSessions: Flow<Map<String, String>> = dataStore.data.map { prefs ->
        prefs[Keys.LAST_SESSIONS]?.let { runCatching { wireJson.decodeFromString(lastSessionsSerializer, it) }.getOrNull() }
            .orEmpty()
    }

    /** "updated" or "manual". */
    val sessionSort: Flow<String> = dataStore.data.map { it[Keys.SESSION_SORT] ?: "updated" }

    /**
     * Null until setDismissedUpdate stores a version.
     */
    val dismissedUpdate: Flow<String?> = dataStore.data.map { it[Keys.DISMISSED_UPDATE] }

    /** The update feed address; null until one is set (see [setUpdateFeed]). */
    val updateFeed: Flow<String?> = dataStore.data.map { it[Keys.UPDATE_FEED] }

    /**
     * Remembers (or updates) the host at this address and returns it. The last-connected time and
     * the cached description of an existing entry are kept.
     */
    suspend fun rememberHost(
        host: String,
        displayName: String,
        port: Int,
        tls: Boolean,
        relay: RelayIdentity? = null,
        relayBasePath: String = "",
    ): HostConfig {
        val id = endpointKey(host, port, relay?.useTls ?: tls, relayBasePath)
        var saved: HostConfig? = null
        // saved is set inside the edit block, which runs before edit returns, so the saved!! below
        // holds the entry just written.
        editHosts { hosts ->
            val old = hosts.firstOrNull { it.id == id }
            val next = HostConfig(
                id = id,
                host = host,
                port = port,
                displayName = displayName,
                tls = tls,
                relay = relay,
                relayBasePath = relayBasePath,
                lastConnectedAt = old?.lastConnectedAt,
                description = old?.description,
            )
            saved = next
            // The old entry is removed and the new one appended, so a host that is remembered
            // again moves to the end of the stored list; the stored order is not the display
            // order.
            hosts.filterNot { it.id == id } + next
        }
        return saved!!
    }

    /** Records a successful connection to [id] at [at] (epoch millis). */
    suspend fun markConnected(id: String, at: Long) {
        // An unknown id leaves the list unchanged, but the list is still rewritten.
        editHosts { hosts -> hosts.map { if (it.id == id) it.copy(lastConnectedAt = at) else it } }
    }

    suspend fun cacheDescription(id: String, description: HostDescription) {
        editHosts { hosts -> hosts.map { if (it.id == id) it.copy(description = description) else it } }
    }

    suspend fun forget(id: String) {
        editHosts { hosts -> hosts.filterNot { it.id == id } }
        // The token is cleared in its own edit, after the host is gone from the list.
        credentials.clear(id)
    }

    suspend fun forgetAll() {
        // Removing the key itself drops every host, even when the stored JSON would not decode.
        dataStore.edit { it.remove(Keys.HOSTS) }
        credentials.clearAll()
    }

    suspend fun addKnownPort(port: Int) {
        dataStore.edit { prefs ->
            val ports = prefs[Keys.PORTS].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
            // A port already listed writes nothing. A new port goes at the end, keeping the
            // insertion order that knownPorts reports.
            if (port !in ports) addKnownPortEdit(ports + port, prefs)
        }
    }

    suspend fun clearLastSessions() {
        dataStore.edit { clearLastSessionsEdit(it) }
    }

    suspend fun setConnectModeIfUnset(mode: String) {
        dataStore.edit { setConnectModeIfUnsetEdit(mode, it) }
    }

    suspend fun setDismissedUpdate(version: String) {
        dataStore.edit { setDismissedUpdateEdit(version, it) }
    }

    /** Remembers [sessionId] as the last one open on [hostId], keeping the [MAX_LAST_SESSIONS] newest hosts. */
    suspend fun setLastSessionId(hostId: String, sessionId: String) {
        // The map is read, changed and handed to setLastSessionIdEdit inside one edit. A stored
        // map that fails to decode counts as empty. With 32 hosts stored, a new host makes 33
        // entries, and takeLast keeps the newest 32.
        dataStore.edit { prefs ->
            val current = prefs[Keys.LAST_SESSIONS]
                ?.let { runCatching { wireJson.decodeFromString(lastSessionsSerializer, it) }.getOrNull() }
                .orEmpty()
            // Re-inserting moves the host to the end, so the oldest entries are the ones dropped.
            val trimmed = (current - hostId + (hostId to sessionId)).entries.toList()
                .takeLast(MAX_LAST_SESSIONS).associate { it.key to it.value }
            setLastSessionIdEdit(this, trimmed, prefs)
        }
    }

    suspend fun setSessionSort(value: String) {
        dataStore.edit { setSessionSortEdit(value, it) }
    }

    /** Applies [change] to the stored settings in one edit, so a toggle flips the stored value. */
    suspend fun setSetting(change: (AppSettings) -> AppSettings) {
        dataStore.edit { prefs -> setSettingEdit(change(settingsOf(prefs)), prefs) }
    }

    suspend fun setUpdateFeed(url: String?) {
        // Null removes the key, so updateFeed emits null again.
        dataStore.edit { prefs -> if (url != null) prefs[Keys.UPDATE_FEED] = url else prefs.remove(Keys.UPDATE_FEED) }
    }

    private suspend fun editHosts(change: (List<HostConfig>) -> List<HostConfig>) {
        dataStore.edit { prefs ->
            val hosts = prefs[Keys.HOSTS]
                ?.let { runCatching { wireJson.decodeFromString(hostsSerializer, it) }.getOrNull() }
                .orEmpty()
            // A stored list that fails to decode is treated as empty, and the change's result
            // overwrites it, so a corrupt list is replaced rather than repaired.
            prefs[Keys.HOSTS] = wireJson.encodeToString(hostsSerializer, change(hosts))
        }
    }

    private fun settingsOf(prefs: Preferences): AppSettings {
        // A default AppSettings supplies the value for every key never written. localeOverride
        // takes no default and stays null when unset.
        val d = AppSettings()
        return AppSettings(
            autoConnectLast = prefs[Keys.AUTO_LAST] ?: d.autoConnectLast,
            autoConnectLan = prefs[Keys.AUTO_LAN] ?: d.autoConnectLan,
            autoConnectLoopback = prefs[Keys.AUTO_LOOPBACK] ?: d.autoConnectLoopback,
            autoStartLoopbackHarness = prefs[Keys.AUTO_START_LOOPBACK] ?: d.autoStartLoopbackHarness,
            autoConnectRelay = prefs[Keys.AUTO_RELAY] ?: d.autoConnectRelay,
            connectMode = prefs[Keys.CONNECT_MODE] ?: d.connectMode,
            keepConnectedInBackground = prefs[Keys.BACKGROUND] ?: d.keepConnectedInBackground,
            notifyTurnComplete = prefs[Keys.NOTIFY_TURN] ?: d.notifyTurnComplete,
            notifyGoal = prefs[Keys.NOTIFY_GOAL] ?: d.notifyGoal,
            notifyNeedsAction = prefs[Keys.NOTIFY_ACTION] ?: d.notifyNeedsAction,
            themePreference = prefs[Keys.THEME] ?: d.themePreference,
            updateCheckEnabled = prefs[Keys.UPDATE_CHECK] ?: d.updateCheckEnabled,
            localeOverride = prefs[Keys.LOCALE],
        )
    }

    private companion object {
        const val MAX_LAST_SESSIONS = 32
    }
}
