package com.cynoren.dshmobile.connection

/**
 * The app's settings as [HostsStore.settings] reads them; [setSettingEdit] writes every field.
 * Defaults apply to keys never written.
 */
data class AppSettings(
    val autoConnectLast: Boolean = true,
    val autoConnectLan: Boolean = false,
    val autoConnectLoopback: Boolean = true,
    val autoStartLoopbackHarness: Boolean = false,
    val autoConnectRelay: Boolean = false,
    /** "lan", "loopback" or "relay". */
    val connectMode: String = "lan",
    val keepConnectedInBackground: Boolean = false,
    val notifyTurnComplete: Boolean = true,
    val notifyGoal: Boolean = true,
    val notifyNeedsAction: Boolean = true,
    /** A ThemePreference name, matched case-insensitively. */
    val themePreference: String = "system",
    val updateCheckEnabled: Boolean = true,
    /** A BCP 47 language tag; null follows the system language. */
    val localeOverride: String? = null,
)
