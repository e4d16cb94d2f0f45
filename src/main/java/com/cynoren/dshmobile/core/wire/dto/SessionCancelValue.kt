package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * SessionCancel/value — 中断要求への応答。
 * `accepted` の既定値は true で、既定値のときは wire 上に出力されない。
 */
@Serializable
public data class SessionCancelValue(
    val accepted: Boolean = true,
)
