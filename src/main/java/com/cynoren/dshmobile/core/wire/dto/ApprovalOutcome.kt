/*
 * Groups four approval outcome strings as compile-time constants for reuse.
 */
package com.cynoren.dshmobile.core.wire.dto

object ApprovalOutcome {
    const val ALLOWED_ONCE = "allowed-once"
    const val REJECTED = "rejected"
    const val CANCELLED = "cancelled"
    const val UNAVAILABLE = "unavailable"
}
