/*
 * Shared between a handshake thread that writes the pin and any reader.
 */
package com.cynoren.dshmobile.core.wire

/** Where a trust-on-first-use client records the key the host presented; null until a handshake. */
class ObservedKey {
    @Volatile
    var pin: String? = null
}
