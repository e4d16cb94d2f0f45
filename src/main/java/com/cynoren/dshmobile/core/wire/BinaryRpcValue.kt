package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.json.JsonElement

/** Decoded JSON plus binary RPC attachments keyed by the JSON path that references them. */
data class BinaryRpcValue(
    val value: JsonElement,
    val attachments: Map<List<String>, ByteArray>
) {
    /**
     * Keys compare by list contents, so only the exact full path matches; anything else returns
     * null.
     */
    fun bytes(vararg path: String): ByteArray? = attachments[path.toList()]
}
