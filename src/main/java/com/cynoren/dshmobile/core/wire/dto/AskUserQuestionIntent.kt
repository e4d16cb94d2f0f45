package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A sealed class whose subtypes are told apart by the `kind` field:
 * - `'plan-review'` → `{ approve: string }`
 */
@Serializable
@JsonClassDiscriminator("kind")
sealed class AskUserQuestionIntent {
    /**
     * The "plan-review" serial name is the wire `kind` value; renaming the class leaves it
     * unchanged.
     */
    @Serializable
    @SerialName("plan-review")
    data class PlanReview(val approve: String) : AskUserQuestionIntent()
}
