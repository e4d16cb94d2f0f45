/*
 * Serializable message record with scheduled and delivered times; prompt may be omitted.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryRecord(
    val scheduledAt: String,
    val deliveredAt: String,
    val messageId: String,
    val prompt: String? = null,
)
