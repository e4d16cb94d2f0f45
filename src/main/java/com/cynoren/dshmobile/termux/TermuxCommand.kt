package com.cynoren.dshmobile.termux

/**
 * Describes a one-shot command to dispatch to Termux.
 *
 * @property script   Shell script passed to `bash -c`.
 * @property label    Description shown by Termux for the command.
 * @property timeoutMs Maximum wait for the broadcast before `TermuxResult.Timeout`.
 * @property kind     Forwarded to the result receiver to select its parser.
 * @property port     Forwarded to the result receiver; -1 when absent.
 */
data class TermuxCommand(
    val script: String,
    val label: String,
    val timeoutMs: Long,
    val kind: TermuxCommandKind,
    val port: Int? = null,
)
