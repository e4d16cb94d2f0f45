package com.cynoren.dshmobile.core.wire

import java.net.URLEncoder

/**
 * Private, so code outside this file cannot name this error code.
 */
private const val ARGUMENTS_INVALID = "gateway/arguments-invalid"

/**
 * Starts with '/', so it is an absolute path on the gateway.
 */
const val FILE_UPLOAD_PATH = "/api/session/uploadFileBinary"

/**
 * Gateway codes meaning the invocation or definition is unavailable are
 * remapped to "capability-unavailable".
 */
fun RpcError.classifyCapability(): RpcError =
    if (code == "gateway/invocation-unavailable" || code == "gateway/definition-unavailable") copy(code = "capability-unavailable") else this

// URLEncoder emits '+' for spaces; use %20 instead.
internal fun encodeQueryComponent(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")
