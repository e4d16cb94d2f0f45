package com.cynoren.dshmobile.ui.screens.pair

/** Where the pairing flow is. */
enum class PairStage { Idle, Claiming, Paired }
