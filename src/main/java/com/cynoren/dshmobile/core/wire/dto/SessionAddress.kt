/*
 * Addresses either one session or a subagent pairing parent and child session ids with a mode, and
 * the kind string labels which variant it is.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * SessionAddressSerializer, not the plugin's default sealed-class serializer, encodes and decodes
 * both variants.
 */
@Serializable(with = SessionAddressSerializer::class)
sealed class SessionAddress {
    abstract val kind: String

    @Serializable
    data class Session(
        override val kind: String = "session",
        val sessionId: String,
    ) : SessionAddress()

    @Serializable
    data class Subagent(
        override val kind: String = "subagent",
        val parentSessionId: String,
        val childSessionId: String,
        val mode: String,
    ) : SessionAddress()
}
