/*
 * Hosts the main drawer content in a modal drawer sheet. The sheet uses square corners, the
 * theme's sidebar colour and a width of DrawerWidthFraction of the available width. The drawer
 * state, scope and automation state are handed unchanged to MainDrawerSheetContent, which reads
 * and writes them.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import com.cynoren.dshmobile.ui.theme.DsTheme
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MainScreenContent(
    drawerState: DrawerState,
    scope: CoroutineScope,
    onOpenSettings: () -> Unit,
    automationSession: MutableState<String?>,
    automationsOpen: MutableState<Boolean>,
) {
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(DrawerWidthFraction),
        drawerShape = RectangleShape,
        drawerContainerColor = DsTheme.colors.sidebar,
        windowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        MainDrawerSheetContent(
            scope = scope,
            drawerState = drawerState,
            onOpenSettings = onOpenSettings,
            automationSession = automationSession,
            automationsOpen = automationsOpen,
        )
    }
}
