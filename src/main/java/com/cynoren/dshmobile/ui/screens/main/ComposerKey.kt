/*
 * Pairs a host string with a session id as one value-compared key.
 */
package com.cynoren.dshmobile.ui.screens.main

/**
 * Generated equals and hashCode use both fields, so identical pairs match.
 */
data class ComposerKey(val host: String, val sessionId: String)
