/*
 * Raw result values that classifyResult reads; an err of -1 means success.
 */
package com.cynoren.dshmobile.termux

data class TermuxResultFields(
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
    val err: Int,
    val errmsg: String?,
)
