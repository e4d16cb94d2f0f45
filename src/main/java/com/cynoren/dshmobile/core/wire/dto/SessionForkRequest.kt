package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Request to fork a session. `atSeq` and `allowMigration` are optional
 * and omitted when `null`.
 */
@Serializable
data class SessionForkRequest(
    val sessionId: String,
    val atSeq: Int? = null,
    val allowMigration: Boolean? = null,
)
