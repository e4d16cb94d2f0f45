package com.cynoren.dshmobile.update

import kotlinx.serialization.Serializable

/**
 * A newer version named by the update feed: [url] is its download page, [apk] the package itself
 * when the feed names one (Termux can then install it).
 */
@Serializable
data class AvailableUpdate(
    val version: String,
    val url: String,
    val apk: String? = null,
)
