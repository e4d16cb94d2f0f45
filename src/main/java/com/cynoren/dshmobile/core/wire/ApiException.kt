package com.cynoren.dshmobile.core.wire

/** An RPC answered with [error]; the message is the error's message. */
class ApiException(val error: RpcError) : Exception(error.message)
