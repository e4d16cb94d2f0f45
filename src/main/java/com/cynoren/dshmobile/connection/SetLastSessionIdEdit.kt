package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences
import com.cynoren.dshmobile.core.wire.wireJson

/** Pure pref edit for [HostsStore.setLastSessionId]: write the whole map as JSON. */
internal fun setLastSessionIdEdit(store: HostsStore, trimmed: Map<String, String>, preferences: MutablePreferences) {
    // Replaces the whole stored map; entries missing from trimmed are dropped, not merged.
    preferences[HostsStore.Keys.LAST_SESSIONS] = wireJson.encodeToString(store.lastSessionsSerializer, trimmed)
}
