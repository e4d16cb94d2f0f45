package com.cynoren.dshmobile.ui.components

/**
 * File-private, so only code in this file can refer to these values.
 */
private enum class Complaint { Unanswered, Incomplete }
