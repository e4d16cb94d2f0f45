/*
 * Holds a success value or an RpcError; Err, typed Nothing, fits any RpcResult.
 */
package com.cynoren.dshmobile.core.wire

sealed class RpcResult<out T> {
    data class Ok<T>(val value: T) : RpcResult<T>()
    data class Err(val error: RpcError) : RpcResult<Nothing>()
}
