package com.cynoren.dshmobile.ui.components

/**
 * Why the question panel refuses to go on: the current question has no answer, or an earlier
 * one is still incomplete.
 */
internal enum class Complaint { Unanswered, Incomplete }
