/*
 * Holds one member's label, child id and status text, each possibly null.
 */
package com.cynoren.dshmobile.ui.screens.main

data class WorkflowMember(
    val label: String?,
    val childId: String?,
    val status: String?,
)
