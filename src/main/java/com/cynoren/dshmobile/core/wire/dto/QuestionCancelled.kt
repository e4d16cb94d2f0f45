/*
 * Defines one shared RpcError constant, built from "cancelled" and a message saying the user
 * closed the question request.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.RpcError

val QUESTION_CANCELLED = RpcError("cancelled", "the user closed this question request")
