package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Tool approval request event data.
 */
@Serializable
data class ApprovalRequestEvent(
    val toolName: String,
    val callId: String? = null,
    val reason: String? = null,
    val displayReason: Map<String, String>? = null,
) {

    /**
     * Localized reason for [language], falling back to its base language,
     * then English, then the plain [reason].
     */
    fun reasonFor(language: String): String? {
        val map = displayReason.orEmpty()
        // Blank entries count as missing, so lookup falls through.
        map[language]?.takeIf { it.isNotBlank() }?.let { return it }
        // For "pt-BR" this tries "pt"; a tag without '-' just repeats the previous lookup.
        map[language.substringBefore('-')]?.takeIf { it.isNotBlank() }?.let { return it }
        map["en"]?.takeIf { it.isNotBlank() }?.let { return it }
        return reason
    }
}
