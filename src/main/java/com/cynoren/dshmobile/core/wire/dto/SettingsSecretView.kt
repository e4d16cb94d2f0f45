/*
 * Serializable record pairing a key path with an is-set flag; path defaults empty.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingsSecretView(val path: List<String> = emptyList(), val set: Boolean)
