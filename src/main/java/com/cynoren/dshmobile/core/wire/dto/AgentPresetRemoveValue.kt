package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Result of removing an agent preset; carries no fields. */
@Serializable
class AgentPresetRemoveValue
