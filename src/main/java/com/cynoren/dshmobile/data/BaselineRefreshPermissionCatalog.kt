/*
 * Forwards the baseline permission-catalog refresh straight to SessionStore's
 * refreshPermissionCatalog.
 */
package com.cynoren.dshmobile.data

internal suspend fun SessionStore.baselineRefreshPermissionCatalog() {
    refreshPermissionCatalog()
}
