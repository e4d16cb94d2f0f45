/*
 * Fills the drawer with the chat list and wires its callbacks. Choosing a chat only closes the
 * drawer, while settings is passed straight through. Opening automations clears the current
 * session, marks the automations view open, then closes the drawer.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MainDrawerSheetContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    onOpenSettings: () -> Unit,
    automationSession: MutableState<String?>,
    automationsOpen: MutableState<Boolean>,
) {
    // Remembered per scope and drawer state so the lambda keeps its identity across
    // recompositions. The trailing Unit makes it return Unit instead of the launched Job.
    val closeDrawer = remember(scope, drawerState) { { scope.launch { drawerState.close() }; Unit } }
    val openAutomations =
        remember(scope, drawerState) {
            {
                automationSession.value = null
                automationsOpen.value = true
                scope.launch { drawerState.close() }
                Unit
            }
        }
    ChatListDrawer(
        onNavigateToChat = closeDrawer,
        onOpenSettings = onOpenSettings,
        onOpenAutomations = openAutomations,
    )
}
