/*
 * Describes a relay origin: none, or one of three cases each holding an origin string and a secure
 * flag.
 */
package com.cynoren.dshmobile.core.wire

sealed interface RelayOrigin {
    data object None : RelayOrigin
    data class Untrusted(val origin: String, val secure: Boolean) : RelayOrigin
    data class Here(val origin: String, val secure: Boolean) : RelayOrigin
    data class Redirected(val origin: String, val secure: Boolean) : RelayOrigin
}
