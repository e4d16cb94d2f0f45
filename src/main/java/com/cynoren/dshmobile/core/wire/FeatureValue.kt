package com.cynoren.dshmobile.core.wire

/** The value of an answered feature call; an RPC error is thrown as [ApiException]. */
fun <T> featureValue(result: RpcResult<T>): T = when (result) {
    is RpcResult.Ok -> result.value
    is RpcResult.Err -> throw ApiException(result.error)
}
