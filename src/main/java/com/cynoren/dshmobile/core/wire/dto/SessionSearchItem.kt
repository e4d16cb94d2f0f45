/*
 * Serializable pair of a session id and a snippet string; SessionSearchValue.items holds a list of
 * these.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionSearchItem(val sessionId: String, val snippet: String)
