package com.cynoren.dshmobile.ui.screens.main

/**
 * One step of a turn in the trajectory's ledger: the event [seq] it jumps to, its [step] in the
 * turn, the kind of tool it ran ([variant]; null for a prompt or a reply), a [title], a one-line
 * [detail] and whether it [failed].
 */
data class LedgerRow(
    val seq: Long,
    val step: Int,
    val variant: ToolRowVariant?,
    val title: String,
    val detail: String?,
    val failed: Boolean,
)
