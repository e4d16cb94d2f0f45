package com.cynoren.dshmobile.ui.screens.main

/** Automation list status filter; a null [status] matches every task. */
enum class AutomationStatusFilter(val status: String?) {
    ALL(null), ACTIVE("active"), INACTIVE("inactive"),
}
