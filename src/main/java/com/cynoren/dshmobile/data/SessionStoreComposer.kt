/*
 * Turns what the composer, the approval and question cards and the docks ask for into calls on the
 * active host. Plain RPCs go through callOrNull, which turns a missing host or a thrown call into
 * null; each action then maps that null, an RpcResult.Err or the reply's fields onto its own
 * outcome type. Answers to `$events` requests go through postEventResult as a one-shot mux stream.
 * When settlesRequest counts the result as final, the answered approval or question set is dropped
 * from the store's pending list and the session rows are emitted again. Timed question cards are
 * kept in questionSessions by key: followQuestionWait writes the countdown and readiness, and
 * answering and holding change the same card.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RemoteStreamException
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.classifyCapability
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import com.cynoren.dshmobile.core.wire.requestOf
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswerItem
import com.cynoren.dshmobile.core.wire.dto.FileUploadValue
import com.cynoren.dshmobile.core.wire.dto.GoalClearRequest
import com.cynoren.dshmobile.core.wire.dto.GoalCreateRequest
import com.cynoren.dshmobile.core.wire.dto.GoalRef
import com.cynoren.dshmobile.core.wire.dto.GoalResumeRequest
import com.cynoren.dshmobile.core.wire.dto.GoalSnapshot
import com.cynoren.dshmobile.core.wire.dto.PromptContentPart
import com.cynoren.dshmobile.core.wire.dto.QueueAction
import com.cynoren.dshmobile.core.wire.dto.QuestionWaitFrame
import com.cynoren.dshmobile.core.wire.dto.REMOTE_EVENT_RESULT_ENDPOINT
import com.cynoren.dshmobile.core.wire.dto.RemoteEventOutcome
import com.cynoren.dshmobile.core.wire.dto.RemoteEventRejection
import com.cynoren.dshmobile.core.wire.dto.RemoteEventResult
import com.cynoren.dshmobile.core.wire.dto.SessionCancelRequest
import com.cynoren.dshmobile.core.wire.dto.SessionCancelValue
import com.cynoren.dshmobile.core.wire.dto.SessionPromptRequest
import com.cynoren.dshmobile.core.wire.dto.SessionPromptValue
import com.cynoren.dshmobile.core.wire.dto.SessionUpdateQueueRequest
import com.cynoren.dshmobile.core.wire.dto.SessionUpdateQueueValue
import java.io.InputStream
import java.util.TimeZone
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * What the composer, the approval and question cards and the docks ask of the harness
 * (payloads as DshApiClient.kt describes: {"request": {...}}).
 *
 * RPC methods (payload -> value):
 * - session/prompt      SessionPromptRequest {requestId, sessionId, mode: "queue" | "steer", content: [PromptContentPart
 *                       {type: "text", text} | {type: "image", mediaType, data (base64), name?} | {type: "file", receiptId}],
 *                       clientTimeZone?} -> SessionPromptValue {accepted, command?: {kind: "success" | "error", text?}};
 *                       a line naming a command the host lacks is answered accepted false
 * - session/cancel      SessionCancelRequest {sessionId} -> SessionCancelValue {accepted}
 * - session/updateQueue SessionUpdateQueueRequest {sessionId, itemId, action: {kind: "remove" | "steer" | "edit", text?}}
 *                       -> SessionUpdateQueueValue {accepted}
 * - goal/create         GoalCreateRequest {sessionId, objective, maxGoalRounds?} -> GoalCreateValue {ref}
 * - goal/pause, goal/resume, goal/clear  {sessionId, ref: GoalRef {id, revision}} -> any value
 * - the upload: DshApiClient.uploadFile -> FileUploadValue {receiptId, file}
 *
 * Streams over /api/remote.mux (endpoint, open payload -> items):
 * - $events/result  {"request": RemoteEventResult {clientId (of the `$events` ready frame), eventId, outcome:
 *                   {kind: "result", value} | {kind: "next"} | {kind: "rejected", error: {name, message, code?}}}}
 *                   -> no item, ends once the host took the outcome; an error {code} when it refuses it
 *                   ("not-pending": the request is no longer waiting). An approval's value is {"outcome": ApprovalOutcome},
 *                   a question's an AskUserQuestionAnswer {answers}; "next" asks a timed question to wait for the user.
 * - question/wait   {"request": {sessionId, callId}} -> QuestionWaitFrame {remainingMs} while a timed question
 *                   counts down; it ends when the wait is over.
 */

/** Prompt modes: after the running turn (a new turn when idle), or into the running turn. */
const val PROMPT_QUEUE = "queue"
const val PROMPT_STEER = "steer"

/** The endpoint a timed question's remaining time comes from. */
private const val QUESTION_WAIT_ENDPOINT = "question/wait"

/** The `kind` of a command reply that reports a failure. */
private const val COMMAND_ERROR = "error"

/** The active host's answer to [method], or null when no host is connected or the call did not get through. */
internal suspend fun <T> SessionStore.callOrNull(method: String, params: JsonObject, serializer: KSerializer<T>): RpcResult<T>? {
    val api = apiForHost(activeHostKey) ?: return null
    // CancellationException is rethrown before the general catch, so a cancelled caller stops
    // instead of seeing null. Any other exception is logged under the method name and becomes
    // null, the same result as having no host.
    return try {
        api.call(method, params, serializer)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("$method failed", e)
        null
    }
}

// ── Prompts and commands ────────────────────────────────────────────────────

/** Sends [content] to [sessionId] as one prompt in [mode] ([PROMPT_QUEUE] or [PROMPT_STEER]). */
suspend fun SessionStore.prompt(sessionId: String, content: List<PromptContentPart>, mode: String = PROMPT_QUEUE): CommandOutcome {
    // Each prompt gets a fresh random requestId. The device's current default time zone id goes
    // along as clientTimeZone.
    val request = SessionPromptRequest(UUID.randomUUID().toString(), sessionId, mode, content, TimeZone.getDefault().id)
    // No host or a thrown call gives Unsent; an RPC error gives Failed with its message.
    return when (val result = callOrNull("session/prompt", requestOf(SessionPromptRequest.serializer(), request), SessionPromptValue.serializer())) {
        null -> CommandOutcome.Unsent
        is RpcResult.Err -> CommandOutcome.Failed(result.error.message)
        is RpcResult.Ok -> {
            val reply = result.value.command
            // Acceptance is checked first, so an unaccepted line is Unknown even when it carries
            // an error reply. Only an accepted reply of kind "error" is Failed; anything else,
            // including no command reply at all, is Done with the reply's text, if any.
            when {
                !result.value.accepted -> CommandOutcome.Unknown(reply?.text)
                reply?.kind == COMMAND_ERROR -> CommandOutcome.Failed(reply.text)
                else -> CommandOutcome.Done(reply?.text)
            }
        }
    }
}

/** Sends one command line to the open session as though it was typed. */
suspend fun SessionStore.runCommand(line: String): CommandOutcome {
    // Without an open session nothing is sent. The line goes in queue mode, the default of prompt.
    val sessionId = currentSessionId.value ?: return CommandOutcome.Unsent
    return prompt(sessionId, listOf(PromptContentPart.Text(line)))
}

/** Stops the open session's running turn; whether the host took the request. */
suspend fun SessionStore.cancelTurn(): Boolean {
    // False covers every failure alike: no open session, no host, a thrown call, an RPC error and
    // accepted = false.
    val sessionId = currentSessionId.value ?: return false
    val result = callOrNull("session/cancel", requestOf(SessionCancelRequest.serializer(), SessionCancelRequest(sessionId)), SessionCancelValue.serializer())
    return (result as? RpcResult.Ok)?.value?.accepted == true
}

/**
 * Acts on the queued message [itemId] of [sessionId]: [action] is "remove", "steer" or "edit" (then with
 * the new [text]). Whether the host took it; the queue itself comes back on `session/control`.
 */
suspend fun SessionStore.updateQueue(itemId: String, action: String, text: String?, sessionId: String): Boolean {
    // An action string other than the three returns false without any call. For "edit", a null
    // text is sent as an empty string.
    val queueAction = when (action) {
        "remove" -> QueueAction.Remove
        "steer" -> QueueAction.Steer
        "edit" -> QueueAction.Edit(text.orEmpty())
        else -> return false
    }
    val request = SessionUpdateQueueRequest(sessionId, itemId, queueAction)
    val result = callOrNull("session/updateQueue", requestOf(SessionUpdateQueueRequest.serializer(), request), SessionUpdateQueueValue.serializer())
    return (result as? RpcResult.Ok)?.value?.accepted == true
}

/** Uploads a file for [sessionId]; null when no host is connected. [onProgress] gets the bytes sent so far. */
suspend fun SessionStore.uploadFile(
    sessionId: String,
    name: String,
    contentType: String,
    contentLength: Long,
    body: InputStream,
    onProgress: (Long) -> Unit,
): RpcResult<FileUploadValue>? =
    apiForHost(activeHostKey)?.uploadFile(sessionId, name, contentType, contentLength, body, onProgress)

// ── Goals ───────────────────────────────────────────────────────────────────

/** The open session's goal, as its `goal` projection holds it. */
fun SessionStore.currentGoal(): GoalSnapshot? {
    // No conversation, no goal projection, or a projection that is not a JSON object gives null.
    val value = conversation.value?.projections?.get("goal") as? JsonObject ?: return null
    // The projection may wrap the snapshot as {"goal": {...}} or be the snapshot itself. Any
    // failure to decode what is picked gives null rather than an exception.
    val goal = if (value.containsKey("goal")) value["goal"] else value
    return runCatching { decodeFromJsonElement(GoalSnapshot.serializer(), goal as JsonElement) }.getOrNull()
}

/** Calls a goal [method] with the open session's id and its current goal's ref; whether the host answered it. */
private suspend fun SessionStore.goalCall(method: String, params: (String, GoalRef) -> JsonObject): Boolean {
    // Both the open session and a goal ref read from the goal projection are needed; without
    // either nothing is sent and the result is false.
    val sessionId = currentSessionId.value ?: return false
    val ref = goalRefFromProjection(conversation.value?.projections?.get("goal")) ?: return false
    // The reply is decoded as a bare JsonElement and not looked at, so any Ok counts as success
    // whatever its value.
    return callOrNull(method, params(sessionId, ref), JsonElement.serializer()) is RpcResult.Ok
}

/**
 * Pause builds its request fields directly, putting the session id and the encoded ref, whereas
 * resume and clear go through their request types.
 */
suspend fun SessionStore.pauseGoal(): Boolean = goalCall("goal/pause") { sessionId, ref ->
    requestOf {
        put("sessionId", sessionId)
        put("ref", encodeToJsonElement(GoalRef.serializer(), ref))
    }
}

suspend fun SessionStore.resumeGoal(): Boolean =
    goalCall("goal/resume") { sessionId, ref -> requestOf(GoalResumeRequest.serializer(), GoalResumeRequest(sessionId, ref)) }

suspend fun SessionStore.clearGoal(): Boolean =
    goalCall("goal/clear") { sessionId, ref -> requestOf(GoalClearRequest.serializer(), GoalClearRequest(sessionId, ref)) }

/** Sets the open session's goal to [objective], keeping the current goal's round limit. */
suspend fun SessionStore.editGoal(objective: String): Boolean {
    val sessionId = currentSessionId.value ?: return false
    // A new create replaces the objective. The round limit is copied from the decoded current
    // goal, and is null when no goal decodes.
    val request = GoalCreateRequest(sessionId, objective, currentGoal()?.maxGoalRounds)
    return callOrNull("goal/create", requestOf(GoalCreateRequest.serializer(), request), JsonElement.serializer()) is RpcResult.Ok
}

// ── Answers to `$events` requests ───────────────────────────────────────────

/** Hands the host [outcome] for the `$events` request [eventId]. */
internal suspend fun SessionStore.postEventResult(eventId: String, outcome: RemoteEventOutcome): QuestionOutcome {
    // Both the client id of the `$events` ready frame and a mux for the active host are needed;
    // missing either gives Unsent without opening anything.
    val clientId = eventsClientId ?: return QuestionOutcome.Unsent
    val mux = muxForHost(activeHostKey) ?: return QuestionOutcome.Unsent
    val args = requestOf(RemoteEventResult.serializer(), RemoteEventResult(clientId, eventId, outcome))
    return try {
        val stream = mux.open(REMOTE_EVENT_RESULT_ENDPOINT, args)
        try {
            // The stream carries no items, and reaching its end is how the host reports that it
            // took the outcome. The finally block cancels the stream even when receive throws.
            while (stream.receive() != null) Unit
        } finally {
            stream.cancel()
        }
        QuestionOutcome.Accepted
    } catch (e: RemoteStreamException) {
        // When e.carrier is set, the outcome is Unsent. Otherwise the host's error code becomes
        // Refused, for example "not-pending" when the request is no longer waiting. Exceptions of
        // any other type propagate to the caller.
        if (e.carrier) QuestionOutcome.Unsent else QuestionOutcome.Refused(e.error.code)
    }
}

/** Answers [approval] with an [com.cynoren.dshmobile.core.wire.dto.ApprovalOutcome] value. */
suspend fun SessionStore.answerApproval(approval: PendingApproval, outcome: String): QuestionOutcome {
    // The approval's rpcId is the event id, and the value sent is {"outcome": outcome}.
    val result = postEventResult(approval.rpcId, RemoteEventOutcome.Result(value = buildJsonObject { put("outcome", outcome) }))
    // The approval leaves the pending list, matched by rpcId, only when settlesRequest counts the
    // result as final. The sessions are then emitted again with lock held.
    if (settlesRequest(result)) {
        _pendingApprovals.value = _pendingApprovals.value.filterNot { it.rpcId == approval.rpcId }
        synchronized(lock) { emitSessionsLocked() }
    }
    return result
}

/** Posts [outcome] for the questions [sessionId] waits on. */
private suspend fun SessionStore.settleQuestions(sessionId: String, outcome: (PendingQuestions) -> RemoteEventOutcome): QuestionOutcome {
    // Only the first pending set for the session is answered. With none, the result is
    // Refused(NOT_PENDING) and nothing is sent.
    val pending = _pendingQuestions.value.firstOrNull { it.sessionId == sessionId } ?: return QuestionOutcome.Refused(NOT_PENDING)
    // The outcome builder receives the pending set, so skipQuestions can answer each of its items.
    val result = postEventResult(pending.rpcId, outcome(pending))
    if (settlesRequest(result)) {
        _pendingQuestions.value = _pendingQuestions.value.filterNot { it.rpcId == pending.rpcId }
        synchronized(lock) { emitSessionsLocked() }
    }
    return result
}

/**
 * The caller's answer is encoded unchanged as the event's result value.
 */
suspend fun SessionStore.answerQuestions(sessionId: String, answer: AskUserQuestionAnswer): QuestionOutcome =
    settleQuestions(sessionId) { RemoteEventOutcome.Result(value = encodeToJsonElement(AskUserQuestionAnswer.serializer(), answer)) }

/** Answers every question of [sessionId] as skipped: one item per question, nothing chosen. */
suspend fun SessionStore.skipQuestions(sessionId: String): QuestionOutcome =
    settleQuestions(sessionId) { pending ->
        val skipped = AskUserQuestionAnswer(pending.items.map { AskUserQuestionAnswerItem(it.id) })
        RemoteEventOutcome.Result(value = encodeToJsonElement(AskUserQuestionAnswer.serializer(), skipped))
    }

/** Turns the questions of [sessionId] down without an answer. */
suspend fun SessionStore.dismissQuestions(sessionId: String): QuestionOutcome =
    settleQuestions(sessionId) {
        // This is sent as a rejected outcome, so the host gets an error for the questions instead
        // of answers.
        RemoteEventOutcome.Rejected(error = RemoteEventRejection(name = "QuestionDismissed", message = "dismissed by the user", code = "dismissed"))
    }

// ── Timed question cards ────────────────────────────────────────────────────

/** Whether the host counts timed questions down: null until a card's wait was asked for. */
val SessionStore.timedQuestionsAvailable: StateFlow<Boolean?>
    get() = featureAvailability[HarnessFeature.TIMED_QUESTIONS]

/** The `$events` request that opened the card [key]. */
private fun SessionStore.eventIdOfCard(key: String): String? =
    synchronized(lock) { questionCardKeys.entries.firstOrNull { it.value == key }?.key }

/**
 * Answers the card [key]; null when the host took the answer, else why not ("Disconnected" when it
 * could not be sent). An answer to a card whose wait is over is queued for the agent.
 */
suspend fun SessionStore.answerQuestionCard(key: String, answer: AskUserQuestionAnswer): String? {
    // questionCardKeys maps event ids to card keys, so finding a card's event id is a reverse
    // scan. A card without an event id is answered with NOT_PENDING and nothing is sent.
    val eventId = eventIdOfCard(key) ?: return NOT_PENDING
    return when (val result = postEventResult(eventId, RemoteEventOutcome.Result(value = encodeToJsonElement(AskUserQuestionAnswer.serializer(), answer)))) {
        QuestionOutcome.Accepted -> {
            // On acceptance, a card that already continued (its wait ran out) keeps that state and
            // is marked queued. Any other card becomes settled and drops its countdown. Both kinds
            // store the answers and clear needsAction.
            questionSessions.change(key) { card ->
                if (card.state == "continued") {
                    card.copy(queued = true, answers = answer.answers, needsAction = false)
                } else {
                    card.copy(state = "settled", answers = answer.answers, needsAction = false, remainingMs = null)
                }
            }
            null
        }
        // Unsent (no client id, no mux, or e.carrier) reads "Disconnected"; a refusal passes on
        // the host's code.
        QuestionOutcome.Unsent -> "Disconnected"
        is QuestionOutcome.Refused -> result.reason
    }
}

/** Asks the host to keep the card [key] waiting for the user: its countdown stops. */
suspend fun SessionStore.holdQuestionCard(key: String) {
    // A missing card, one already held, or one not in the "open" state is left alone.
    val card = questionSessions.cards.value.firstOrNull { it.key == key } ?: return
    if (card.held || card.state != "open") return
    // held is set before the call, so a second hold made during the request returns at the check
    // above. A "next" that is refused or unsent sets held back, so the card can be held again.
    questionSessions.change(key) { it.copy(held = true) }
    val eventId = eventIdOfCard(key) ?: return
    if (postEventResult(eventId, RemoteEventOutcome.Next()) != QuestionOutcome.Accepted) {
        questionSessions.change(key) { it.copy(held = false) }
    }
}

/**
 * Follows the countdown of [card] until its wait ends: each frame sets the remaining time. When the
 * wait ends unanswered the agent goes on without the answer ("continued"). The card can be answered
 * from the first frame on, or at once when the host has no countdown.
 */
suspend fun SessionStore.followQuestionWait(card: QuestionCardState) {
    // Without a mux the card is left untouched.
    val mux = muxForHost(activeHostKey) ?: return
    val args = requestOf {
        put("sessionId", card.sessionId)
        put("callId", card.callId)
    }
    try {
        val stream = mux.open(QUESTION_WAIT_ENDPOINT, args)
        try {
            while (true) {
                val item = stream.receive() ?: break
                // Items that do not decode as a frame are skipped without ending the wait.
                val frame = decodeOrNull(QuestionWaitFrame.serializer(), item) ?: continue
                // A decoded frame shows that the host counts down, so TIMED_QUESTIONS is recorded
                // as available; every frame records it again.
                featureAvailability.record(HarnessFeature.TIMED_QUESTIONS, RpcResult.Ok(Unit))
                // For example, a frame with remainingMs 30000 shows thirty seconds left and makes
                // the card answerable.
                questionSessions.change(card.key) { it.copy(remainingMs = frame.remainingMs, ready = true) }
            }
        } finally {
            stream.cancel()
        }
        // When the stream ends, a card that is still open, still needs action and is not held went
        // unanswered and becomes "continued". An answered, settled or held card only becomes
        // ready.
        questionSessions.change(card.key) { current ->
            if (current.state == "open" && current.needsAction && !current.held) {
                current.copy(state = "continued", remainingMs = null, ready = true)
            } else {
                current.copy(ready = true)
            }
        }
    } catch (e: RemoteStreamException) {
        // Only a failure without e.carrier is recorded against TIMED_QUESTIONS, as classified by
        // classifyCapability. Either way the card loses its countdown and becomes ready.
        if (!e.carrier) featureAvailability.record(HarnessFeature.TIMED_QUESTIONS, RpcResult.Err(e.error.classifyCapability()))
        questionSessions.change(card.key) { it.copy(remainingMs = null, ready = true) }
    }
}
