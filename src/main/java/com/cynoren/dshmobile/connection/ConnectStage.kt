/*
 * Lists the steps of one dial in the order ConnectionManager sets them, from Reaching to
 * Connected; Idle means no attempt is running.
 */
package com.cynoren.dshmobile.connection

/** The step a connect attempt is at; each but Idle has a connect_stage_* text. */
enum class ConnectStage {
    Idle,
    /** Opening a connection to the address. */
    Reaching,
    /** Checking the pinned key or the sign-in the host asks for. */
    Verifying,
    /** Checking that the address answers like a harness. */
    Validating,
    /** Opening the live streams. */
    Streams,
    Connected,
}
