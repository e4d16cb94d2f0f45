/*
 * Maps connection failures and stages to user-facing strings. Titles name only the four failures
 * the user must act on and fall back to a generic title. The failure and stage texts give every
 * case its own string. Both text functions are exhaustive, so a new failure or stage fails to
 * compile there until it has a string, while the title's else branch takes it silently.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectFailure
import com.cynoren.dshmobile.connection.ConnectStage

/** The title over a failed attempt: its own for the failures that need the user to act, else "Connection failed". */
@Composable
internal fun connectFailureTitle(failure: ConnectFailure): String = stringResource(
    when (failure) {
        ConnectFailure.Certificate -> R.string.connect_fail_certificate_title
        ConnectFailure.Fence -> R.string.connect_fail_fence_title
        ConnectFailure.Pairing -> R.string.connect_fail_pairing_title
        ConnectFailure.RelaySession -> R.string.connect_fail_relay_session_title
        else -> R.string.connect_failed
    },
)

/** Why an attempt failed, in the words of its connect_fail_* text. */
@Composable
internal fun connectFailureText(failure: ConnectFailure): String = when (failure) {
    // In the Other branch below, the generic text is joined with the detail by ": " when the
    // detail is non-blank. So detail "socket reset" gives the generic text followed by ": socket
    // reset". A null or blank detail leaves the generic text alone.
    ConnectFailure.Invalid -> stringResource(R.string.connect_fail_invalid)
    ConnectFailure.Dns -> stringResource(R.string.connect_fail_dns)
    ConnectFailure.Refused -> stringResource(R.string.connect_fail_refused)
    ConnectFailure.Timeout -> stringResource(R.string.connect_fail_timeout)
    ConnectFailure.Tls -> stringResource(R.string.connect_fail_tls)
    ConnectFailure.Certificate -> stringResource(R.string.connect_fail_certificate)
    ConnectFailure.NotHarness -> stringResource(R.string.connect_fail_not_harness)
    ConnectFailure.Unauthenticated -> stringResource(R.string.connect_fail_unauthenticated)
    ConnectFailure.Pairing -> stringResource(R.string.connect_fail_pairing)
    ConnectFailure.RelaySession -> stringResource(R.string.connect_fail_relay_session)
    // Fence's text is the subnet message.
    ConnectFailure.Fence -> stringResource(R.string.connect_fail_subnet)
    ConnectFailure.Streams -> stringResource(R.string.connect_fail_streams)
    is ConnectFailure.Other ->
        listOfNotNull(stringResource(R.string.connect_fail_other), failure.detail?.takeIf { it.isNotBlank() }).joinToString(": ")
}

/** The step an attempt is at; null when none is under way. */
@Composable
internal fun connectStageText(stage: ConnectStage): String? = when (stage) {
    // Idle yields null, so callers show no stage line.
    ConnectStage.Idle -> null
    ConnectStage.Reaching -> stringResource(R.string.connect_stage_reaching)
    ConnectStage.Verifying -> stringResource(R.string.connect_stage_verifying)
    ConnectStage.Validating -> stringResource(R.string.connect_stage_validating)
    ConnectStage.Streams -> stringResource(R.string.connect_stage_streams)
    ConnectStage.Connected -> stringResource(R.string.connect_stage_connected)
}
