package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Plan-state snapshot. */
@Serializable
data class PlanStateView(val active: Boolean = false, val pending: Boolean = false)
