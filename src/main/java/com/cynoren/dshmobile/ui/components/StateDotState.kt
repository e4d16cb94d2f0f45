package com.cynoren.dshmobile.ui.components

/** What a [StateDot] signals. */
enum class StateDotState { Idle, Running, Warning, Done }
