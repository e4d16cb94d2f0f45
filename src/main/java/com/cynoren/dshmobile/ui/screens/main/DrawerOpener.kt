/*
 * Lets callers open the drawer as a suspending function call.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material3.DrawerState

internal class DrawerOpener(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.open()
}
