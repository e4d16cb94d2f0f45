/*
 * Each constant is written and read as the lowercase string in its SerialName, not as its Kotlin
 * name.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a loaded plugin's fiber is in its life. */
@Serializable
enum class PluginFiberPhase {
    @SerialName("starting") STARTING,
    @SerialName("running") RUNNING,
    @SerialName("stopping") STOPPING,
    @SerialName("stopped") STOPPED,
    @SerialName("failed") FAILED,
}
