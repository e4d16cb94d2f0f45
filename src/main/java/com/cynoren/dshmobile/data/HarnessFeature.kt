/*
 * Names the optional protocol parts, each tracked by its own FeatureAvailability flag.
 */
package com.cynoren.dshmobile.data

/** Optional parts of the harness protocol a host may lack; calls to them go through [SessionStore.featureCall]. */
enum class HarnessFeature {
    AUTOMATION,
    PLUGIN_MANAGEMENT,
    TIMED_QUESTIONS,
}
