/*
 * Holds the outcome of a job kill as free-form text, serializable with kotlinx.serialization.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class JobKillValue(val outcome: String)
