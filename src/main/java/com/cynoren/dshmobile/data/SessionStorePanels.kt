/*
 * Gives the details panel its background-job calls on SessionStore, each resolving the active host
 * when it runs: two mux streams (a session's job list and one job's frames) and an RPC that stops
 * a job, plus a link to the session on the host's pages. With no connected host, followJobList
 * returns at once, the followJob flow completes empty, and killJob and sessionLink give null.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.JobFollowFrame
import com.cynoren.dshmobile.core.wire.dto.JobFollowRequest
import com.cynoren.dshmobile.core.wire.dto.JobKillRequest
import com.cynoren.dshmobile.core.wire.dto.JobKillValue
import com.cynoren.dshmobile.core.wire.dto.JobListRequest
import com.cynoren.dshmobile.core.wire.requestOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/*
 * Background jobs as the details panel asks the host for them (the rows also come on session/control):
 * - job/list   stream {"request": JobListRequest}   -> JobListFrame {type: "rows", jobs: [JobView]}
 * - job/follow stream {"request": JobFollowRequest} -> JobFollowFrame: opened {job, from}, output {chunks, next, lossy}, status {job}
 * - job/kill   {"request": JobKillRequest}          -> JobKillValue {outcome}
 */

/** Takes [sessionId]'s job rows from the host's job list until cancelled; rows from it turn job controls on. */
suspend fun SessionStore.followJobList(sessionId: String) {
    val mux = muxForHost(activeHostKey) ?: return
    // The call suspends for as long as the stream runs, and each frame goes to JobsFrameCollector
    // along with this store and session id.
    mux.openStream("job/list", requestOf(JobListRequest.serializer(), JobListRequest(sessionId))).collect(JobsFrameCollector(this, sessionId))
}

/** The frames of a job's output and state, from its start; empty while no host is connected. */
fun SessionStore.followJob(sessionId: String, jobId: String): Flow<JobFollowFrame> = flow {
    // The host is looked up when the flow is collected, not when followJob is called, and each
    // collection opens its own job/follow stream.
    val mux = muxForHost(activeHostKey) ?: return@flow
    mux.openStream("job/follow", requestOf(JobFollowRequest.serializer(), JobFollowRequest(jobId, sessionId)))
        .collect(SessionStoreFollowJobCollector(this@followJob, this))
}

/** Asks the host to stop a job (null while no host is connected); the rows then tell how it ended. */
suspend fun SessionStore.killJob(sessionId: String, jobId: String): RpcResult<JobKillValue>? =
    apiForHost(activeHostKey)?.call("job/kill", requestOf(JobKillRequest.serializer(), JobKillRequest(sessionId, jobId)), JobKillValue.serializer())

/** The address of [sessionId] on the connected host's own pages, or null while no host is connected. */
fun SessionStore.sessionLink(sessionId: String): String? =
    connectionState.value.host?.let { "${it.baseUrl.trimEnd('/')}/session/${java.net.URLEncoder.encode(sessionId, "UTF-8")}" }
