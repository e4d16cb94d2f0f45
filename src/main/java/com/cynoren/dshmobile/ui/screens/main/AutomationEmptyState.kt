/*
 * Names three distinct reasons an automation list may show no tasks.
 */
package com.cynoren.dshmobile.ui.screens.main

enum class AutomationEmptyState { NO_TASKS, NO_MATCHES, NO_INACTIVE_TASKS }
