/*
 * Lists the three states a WorkflowView reports: running, completed or failed.
 */
package com.cynoren.dshmobile.ui.screens.main

enum class WorkflowStatus { Running, Completed, Failed }
