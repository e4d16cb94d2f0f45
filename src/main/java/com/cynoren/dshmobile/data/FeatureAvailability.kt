/*
 * Keeps one nullable flag per harness feature, each a StateFlow observed through get; record sets
 * it from call answers and reset clears all.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RpcResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The error code of a call the host does not offer. */
internal const val CAPABILITY_UNAVAILABLE = "capability-unavailable"

/**
 * Whether the active host offers each [HarnessFeature]: null until a call tells, true once one is
 * answered, false once one is refused as unavailable. Other errors tell nothing.
 */
internal class FeatureAvailability {
    private val flags = HarnessFeature.entries.associateWith { MutableStateFlow<Boolean?>(null) }

    operator fun get(feature: HarnessFeature): StateFlow<Boolean?> = flags.getValue(feature).asStateFlow()

    /** Learns from one answer of a call to [feature]. */
    fun record(feature: HarnessFeature, result: RpcResult<*>) {
        // The latest telling answer wins: a feature once answered flips to false if a later call
        // comes back capability-unavailable.
        when {
            result is RpcResult.Ok -> flags.getValue(feature).value = true
            result is RpcResult.Err && result.error.code == CAPABILITY_UNAVAILABLE -> flags.getValue(feature).value = false
        }
    }

    /** Forgets everything: another host, address or connection may offer other features. */
    fun reset() {
        // Flows are reset in place, not replaced, so observers from get keep receiving.
        flags.values.forEach { it.value = null }
    }
}
