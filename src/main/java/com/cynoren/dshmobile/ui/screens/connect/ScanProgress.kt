package com.cynoren.dshmobile.ui.screens.connect

/** Progress of a scan: how many entries have been probed out of the total. */
data class ScanProgress(
    val probed: Int,   // probed so far
    val total: Int     // total to probe
)
