package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Projections block of a session.
 *
 * [requiresMigration] is true when `kind == "migration-required"`.
 * [sequenced] lifts the value out as a [SessionProjectionsBlock] when
 * `asOfSeq` is present and `kind` is absent or `sequenced`, and is null
 * otherwise.
 */
@Serializable
data class SessionProjectionsValue(
    val kind: String? = null,
    val asOfSeq: Int? = null,
    val values: Map<String, JsonElement> = emptyMap(),
) {
    /** True iff [kind] is `migration-required`. */
    val requiresMigration: Boolean get() = kind == "migration-required"

    /** Sequenced projection block, or null when the value is not sequenced. */
    val sequenced: SessionProjectionsBlock? get() =
        if (asOfSeq != null && !requiresMigration && (kind == null || kind == "sequenced")) {
            // Kind passes through unchanged, so the block's kind is either null or "sequenced".
            SessionProjectionsBlock(asOfSeq, values, kind)
        } else {
            // Reached when asOfSeq is missing or kind has any other value, including
            // migration-required.
            null
        }
}
