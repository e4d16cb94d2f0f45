/*
 * Ties client and event ids to an outcome whose JSON form comes from RemoteEventOutcomeSerializer.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class RemoteEventResult(
    val clientId: String,
    val eventId: String,
    @Serializable(with = RemoteEventOutcomeSerializer::class)
    val outcome: RemoteEventOutcome,
)
