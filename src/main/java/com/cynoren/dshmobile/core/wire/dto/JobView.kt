/*
 * Describes one job as a serializable record with optional detail, progress, owner and finish
 * time.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, kind, label and startedAt, and an absent status becomes UNKNOWN.
 */
@Serializable data class JobView(
    val id: String,
    val kind: String,
    val label: String,
    val status: JobStatus = JobStatus.UNKNOWN,
    val detail: String? = null,
    val progress: String? = null,
    val owner: String? = null,
    val startedAt: Long,
    val finishedAt: Long? = null,
)
