package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Settings namespace value: the namespace's schema together with its effective,
 * base and per-install values.
 *
 * `schema` and `value` decode into [JsonElement] so their contents are kept
 * as sent rather than mapped to fixed types.
 */
@Serializable
public data class SettingsNamespaceView(
    /** Namespace id. */
    public val ns: String,
    /** Schema of the namespace. */
    public val schema: JsonElement,
    /** Effective values. */
    public val value: JsonElement,
    /** Base values; null when absent. */
    public val base: JsonElement? = null,
    /** Per-install override layer; null when absent. */
    public val user: JsonElement? = null,
    /** Apply hint wire name. */
    public val applies: String,
    /** Secret-marked leaves. */
    public val secrets: List<SettingsSecretView> = emptyList(),
    /** Namespace revision. */
    public val revision: Long,
)
