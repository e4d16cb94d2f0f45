package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

// ── Plan mode --------------------------------------------------------------

@Serializable data class PlanModeData(val active: Boolean)
