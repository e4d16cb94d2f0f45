/*
 * Saves the session sort choice to the hosts store: true stores "updated", false stores "manual".
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.connection.HostsStore

internal suspend fun setSessionSortOrder(
    hostsStore: HostsStore,
    next: Boolean,
) {
    hostsStore.setSessionSort(if (next) "updated" else "manual")
}
