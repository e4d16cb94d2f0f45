package com.cynoren.dshmobile.ui.screens.main

/** Exit result: the output text plus the raw exit code and signal. */
private class ExitStatus(
    val output: String,
    val exitCode: Int?,
    val signal: String?,
)
