package com.cynoren.dshmobile.termux

/**
 * The on-device harness lifecycle as the "Terminal setup" Settings card renders it — the one
 * source of truth the card reads, so the buttons + status line stay consistent with what
 * Termux reported.
 */
public sealed interface HarnessControl {
    /** Nothing in flight. */
    public data object Idle : HarnessControl

    /** Installing/updating [version]. */
    public data class Installing(val version: String) : HarnessControl

    /** Start requested on [port]; not yet confirmed running. */
    public data class Starting(val port: Int) : HarnessControl

    /** The service is running on [port]; [signIn] describes the sign-in state. */
    public data class Started(val port: Int, val signIn: StartSignIn) : HarnessControl

    /** Stop requested for [port]. */
    public data class Stopping(val port: Int) : HarnessControl

    /** The last operation failed. Card surfaces this instead of claiming success. */
    public data class Failed(val reason: HarnessControlFailure) : HarnessControl

    /**
     * True only while an install, start or stop is still pending; Idle, Started and Failed count
     * as settled. A new in-flight state must be added here, or it will read as not busy.
     */
    public val busy: Boolean get() = this is Installing || this is Starting || this is Stopping
}
