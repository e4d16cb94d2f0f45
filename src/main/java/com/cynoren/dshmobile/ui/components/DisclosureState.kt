/*
 * Enumerates four states a disclosure can take: idle, running, error, or stopped.
 */
package com.cynoren.dshmobile.ui.components

enum class DisclosureState { Idle, Running, Error, Stopped }
