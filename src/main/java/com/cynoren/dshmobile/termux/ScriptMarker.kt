/*
 * Closed set of outcomes a Termux script run can report, so an exhaustive `when` over ScriptMarker
 * must cover every case; most are data objects without a payload.
 */
package com.cynoren.dshmobile.termux

/** Structured final markers reported by a Termux script run. */
sealed interface ScriptMarker {
    data object Installing : ScriptMarker

    data object MissingNode : ScriptMarker
    data object MissingDsh : ScriptMarker
    data object DownloadFailed : ScriptMarker
    data object ChecksumFailed : ScriptMarker
    data object Started : ScriptMarker
    data object AlreadyRunning : ScriptMarker
    data object Stopped : ScriptMarker
    data object NotRunning : ScriptMarker

    /**
     * Because Exited is a data class, two instances are equal only when their tail strings match.
     */
    data class Exited(val tail: String) : ScriptMarker

    data class ReadyTimeout(val tail: String) : ScriptMarker

    data object OpenFailed : ScriptMarker
}
