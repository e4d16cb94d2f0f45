/*
 * Flips a Material drawer between open and closed with its default animation.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material3.DrawerState

/** Opens the drawer when it is closed and closes it when it is open; suspends until it settles. */
internal suspend fun DrawerState.toggleDrawer() {
    if (isOpen) close() else open()
}
