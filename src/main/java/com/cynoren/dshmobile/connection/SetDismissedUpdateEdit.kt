package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences

/** Pure pref edit for [HostsStore.setDismissedUpdate]: write the dismissed version. */
internal fun setDismissedUpdateEdit(version: String, preferences: MutablePreferences) {
    // Overwrites any earlier value, so only one dismissed version is kept.
    preferences[HostsStore.Keys.DISMISSED_UPDATE] = version
}
