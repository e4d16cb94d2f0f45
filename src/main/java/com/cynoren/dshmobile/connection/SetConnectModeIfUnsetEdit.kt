package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences

/** Pure pref edit for [HostsStore.setConnectModeIfUnset]: write the mode only when none is stored yet. */
internal fun setConnectModeIfUnsetEdit(chosen: String, preferences: MutablePreferences) {
    // Only an absent key counts as unset; an existing mode is never overwritten here.
    if (preferences[HostsStore.Keys.CONNECT_MODE] == null) {
        preferences[HostsStore.Keys.CONNECT_MODE] = chosen
    }
}
