package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences

/** Pure pref edit for [HostsStore.addKnownPort]: set PORTS to the comma-separated port list. */
internal fun addKnownPortEdit(ports: List<Int>, preferences: MutablePreferences) {
    // Replaces the whole stored list, e.g. [22, 2222] becomes "22,2222".
    preferences[HostsStore.Keys.PORTS] = ports.joinToString(",")
}
