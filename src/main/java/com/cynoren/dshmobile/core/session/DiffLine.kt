/*
 * One diff line: its kind character, text and nullable old and new line numbers.
 */
package com.cynoren.dshmobile.core.session

data class DiffLine(
    val kind: Char,
    val text: String,
    val oldLine: Int?,
    val newLine: Int?,
)
