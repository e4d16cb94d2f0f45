package com.cynoren.dshmobile.core.wire

/**
 * The exception message is taken from error's message, so both always match.
 */
class RemoteStreamException(
    val error: RpcError,
    /** Whether the failure came from the carrier itself. */
    val carrier: Boolean,
) : Exception(error.message)
