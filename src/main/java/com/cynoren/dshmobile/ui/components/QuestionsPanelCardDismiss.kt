/*
 * Suspends until the given dismiss callback finishes and returns the string it yields.
 */
package com.cynoren.dshmobile.ui.components

internal suspend fun questionsPanelCardDismiss(onDismiss: (suspend () -> String)): String {
  return onDismiss.invoke()
}
