/*
 * Remove and Steer carry no data and are singletons, so only the "kind" key goes on the wire for
 * them.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** What to do with a queued message, told apart by its `kind`. */
@Serializable
@JsonClassDiscriminator("kind")
sealed class QueueAction {
    @Serializable
    @SerialName("remove")
    data object Remove : QueueAction()

    /** Sends the message into the running turn instead of after it. */
    @Serializable
    @SerialName("steer")
    data object Steer : QueueAction()

    /**
     * Replaces the queued message's text with the given text.
     */
    @Serializable
    @SerialName("edit")
    data class Edit(val text: String) : QueueAction()
}
