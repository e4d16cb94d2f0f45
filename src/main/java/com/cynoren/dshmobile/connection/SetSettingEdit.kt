package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.MutablePreferences

/** Pure pref edit for [HostsStore.setSetting]: write the settings snapshot. */
internal fun setSettingEdit(next: AppSettings, preferences: MutablePreferences) {
    // Every field is written on each call, so this snapshot fully replaces the stored settings.
    preferences[HostsStore.Keys.AUTO_LAST] = next.autoConnectLast
    preferences[HostsStore.Keys.AUTO_LAN] = next.autoConnectLan
    preferences[HostsStore.Keys.AUTO_LOOPBACK] = next.autoConnectLoopback
    preferences[HostsStore.Keys.AUTO_START_LOOPBACK] = next.autoStartLoopbackHarness
    preferences[HostsStore.Keys.AUTO_RELAY] = next.autoConnectRelay
    preferences[HostsStore.Keys.CONNECT_MODE] = next.connectMode
    preferences[HostsStore.Keys.BACKGROUND] = next.keepConnectedInBackground

    // The three per-event notification gates persist as their own boolean keys.
    preferences[HostsStore.Keys.NOTIFY_TURN] = next.notifyTurnComplete
    preferences[HostsStore.Keys.NOTIFY_GOAL] = next.notifyGoal
    preferences[HostsStore.Keys.NOTIFY_ACTION] = next.notifyNeedsAction

    // Persist the chosen theme preference string.
    preferences[HostsStore.Keys.THEME] = next.themePreference

    // Persist the update-check gate.
    preferences[HostsStore.Keys.UPDATE_CHECK] = next.updateCheckEnabled

    // Persist (or clear) the locale override.
    val locale = next.localeOverride
    // A null override removes the key instead of storing a placeholder, so readers find no
    // override.
    if (locale != null) preferences[HostsStore.Keys.LOCALE] = locale
    else preferences.remove(HostsStore.Keys.LOCALE)
}
