/*
 * Summarizes one run by id, name, status and a member count rather than member records.
 */
package com.cynoren.dshmobile.ui.screens.main

data class WorkflowView(
    val runId: String,
    val name: String,
    val status: WorkflowStatus,
    val members: Int,
)
