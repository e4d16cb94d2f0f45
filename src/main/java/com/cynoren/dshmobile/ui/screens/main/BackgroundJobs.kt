/*
 * Lists a session's background jobs from SessionStore.jobs and lets the user open the live output
 * of one job at a time or stop a running job. Showing the card starts following the host's job
 * list for the session. Opening a job starts a separate follow of that job's frames, which ends
 * when the row is closed or leaves the screen. All stream and kill calls go through quietly, so a
 * host that refuses or drops them leaves the card as it is instead of failing.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.JobFollowFrame
import com.cynoren.dshmobile.core.wire.dto.JobStatus
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.followJob
import com.cynoren.dshmobile.data.followJobList
import com.cynoren.dshmobile.data.killJob
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The background jobs of [sessionId] with their state; tapping one follows its output, and a running
 * one can be stopped once the host takes job controls.
 */
@Composable
fun BackgroundJobs(store: SessionStore, sessionId: String) {
    val jobs by store.jobs.collectAsStateWithLifecycle()
    val controls by store.jobControls.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The id of the job whose output is open; it resets to none when the session changes.
    var followed by remember(sessionId) { mutableStateOf<String?>(null) }
    // The host's own job list; a host without it leaves the rows of session/control.
    LaunchedEffect(sessionId) { quietly { store.followJobList(sessionId) } }
    val colors = DsTheme.colors
    DsCard {
        Text(stringResource(R.string.jobs_title), color = colors.labelSecondary, style = DsType.small13Strong)
        // A session with no entry in the store's map counts as having no jobs.
        val rows = jobs[sessionId].orEmpty()
        if (rows.isEmpty()) Text(stringResource(R.string.jobs_empty), color = colors.labelTertiary, style = DsType.caption11)
        for (job in rows) {
            // Tapping the open job closes it and tapping another job switches to that one, so at
            // most one JobOutput is composed at a time.
            Row(
                Modifier.fillMaxWidth().clickable { followed = job.id.takeIf { it != followed } },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
            ) {
                Text(job.label, Modifier.weight(1f), color = colors.labelPrimary, style = DsType.monoUi, maxLines = 2)
                // Status and detail are joined with " · "; UNKNOWN has no label, so only the
                // detail shows.
                Text(listOfNotNull(statusLabel(job.status), job.detail).joinToString(" · "), color = colors.labelTertiary, style = DsType.caption11)
                if (controls && job.status == JobStatus.RUNNING) {
                    // The kill runs in this composition's scope and leaves the list untouched; the
                    // row changes only when the store's jobs update.
                    DsButton(
                        stringResource(R.string.jobs_stop),
                        onClick = { scope.launch { quietly { store.killJob(sessionId, job.id) } } },
                        variant = DsButtonVariant.Outline,
                        size = DsButtonSize.Small,
                    )
                }
            }
            if (followed == job.id) JobOutput(store, sessionId, job.id)
        }
    }
}

/** A job's output as it comes, from its start. */
@Composable
private fun JobOutput(store: SessionStore, sessionId: String, jobId: String) {
    var text by remember(jobId) { mutableStateOf("") }
    var dropped by remember(jobId) { mutableStateOf(false) }
    // Keyed on jobId, so switching jobs cancels the old follow and starts again with empty text.
    LaunchedEffect(jobId) {
        quietly {
            store.followJob(sessionId, jobId).collect { frame ->
                if (frame is JobFollowFrame.Output) {
                    // Only Output frames are used: their chunks are appended in order, and other
                    // frame kinds are ignored.
                    text += frame.chunks.joinToString("") { it.text }
                    // Once any loss is reported, by a lossy frame or a chunk with a gap before it,
                    // the warning stays for as long as this output is shown.
                    if (frame.lossy || frame.chunks.any { it.gapBefore }) dropped = true
                }
            }
        }
    }
    val colors = DsTheme.colors
    if (dropped) Text(stringResource(R.string.jobs_output_dropped), color = colors.warnLabel, style = DsType.caption11)
    Text(text.ifEmpty { stringResource(R.string.jobs_output_empty) }, color = colors.labelSecondary, style = DsType.monoUi)
}

@Composable
private fun statusLabel(status: JobStatus): String? = when (status) {
    JobStatus.RUNNING -> stringResource(R.string.jobs_running)
    JobStatus.STOPPING -> stringResource(R.string.jobs_stopping)
    JobStatus.COMPLETED -> stringResource(R.string.jobs_completed)
    JobStatus.FAILED -> stringResource(R.string.jobs_failed)
    JobStatus.KILLED -> stringResource(R.string.jobs_killed)
    JobStatus.UNKNOWN -> null
}

/** Runs [block]; a failure (a stream the host refused or lost) just ends it. */
private suspend fun quietly(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}
