package com.cynoren.dshmobile.core.wire

/**
 * The gateway authority (host:port).
 * Hosts containing ':' (IPv6 literals) are bracketed.
 */
fun authorityOf(host: String, port: Int): String =
    if (host.contains(':')) "[$host]:$port" else "$host:$port"
