package com.cynoren.dshmobile.ui.screens.connect

import java.net.InetAddress

/** Labels an address with the first part of its canonical host name, falling back to the address. */
internal class HostLabeler(
    private val address: String,
) {
    suspend fun label(): String = runCatching {
        // Reverse lookup may fail or echo the address; either way the raw address is used. For
        // example, "db.lan" becomes "db".
        InetAddress.getByName(address).canonicalHostName
            .takeIf { it.isNotBlank() && it != address }
            ?.substringBefore('.')
            ?: address
    }.getOrDefault(address)
}
