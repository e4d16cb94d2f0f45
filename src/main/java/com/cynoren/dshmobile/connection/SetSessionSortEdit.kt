package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences

/** Pure pref edit for [HostsStore.setSessionSort]: write the sort value. */
internal fun setSessionSortEdit(value: String, preferences: MutablePreferences) {
    // Stored verbatim; the value is not checked against known sort options.
    preferences[HostsStore.Keys.SESSION_SORT] = value
}
