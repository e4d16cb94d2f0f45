/*
 * Lists each selectable option of the permission select in a dropdown that stays open for as long
 * as the caller composes it, and checks the option whose value equals current; a null current
 * checks nothing. On a pick this code calls only onPick, not onDismiss, so the caller decides when
 * the menu goes away.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import com.cynoren.dshmobile.core.wire.dto.displayPermissionPreset
import com.cynoren.dshmobile.ui.components.DsDropdown
import com.cynoren.dshmobile.ui.components.DsMenuItem

/**
 * The permission presets of [select] as a menu anchored to its caller; the [current] one is
 * checked. Picking one reports its value; the "custom" sentinel is not offered.
 */
@Composable
fun PermissionMenu(
    select: PermissionSelect,
    current: String?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    DsDropdown(open = true, onDismiss = onDismiss) {
        select.selectable.forEach { option ->
            DsMenuItem(
                displayPermissionPreset(option.value, option.name),
                if (option.value == current) Icons.Filled.Check else null,
            ) { onPick(option.value) }
        }
    }
}
