/*
 * Holds the tasks to display plus a nullable empty-list reason.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.dto.AutomationTask

data class AutomationListModel(
    val tasks: List<AutomationTask>,
    val emptyState: AutomationEmptyState?,
)
