package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences

/** Pure pref edit for [HostsStore.clearLastSessions]: remove LAST_SESSIONS. */
internal fun clearLastSessionsEdit(preferences: MutablePreferences) {
    // Removing an absent key leaves the preferences unchanged.
    preferences.remove(HostsStore.Keys.LAST_SESSIONS)
}
