package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ChatNode

/**
 * What the transcript's rows need besides their own nodes: every node of the conversation (tool
 * results, nested events), whether a turn runs, the session's working directory, the events' times
 * and the actions the thread offers. A null action switches its affordance off.
 */
class ChatNodeContext(
    val nodes: List<ChatNode>,
    val running: Boolean,
    val cwd: String?,
    /** Opens the transcript of the child session with this id. */
    val onOpenTrajectory: (String) -> Unit,
    /** Shows the event with this seq in the chat. */
    val onSelectTrajectoryEvent: (Long) -> Unit,
    /** Rates the assistant message with this seq: true for good, false for bad. */
    val onFeedback: (Long, Boolean) -> Unit,
    /** Event seq → the time it was recorded (epoch ms), null when unknown. */
    val eventTimes: Map<Long, Long?>,
    /** Starts a new prompt from this text. */
    val onEditPrompt: ((String) -> Unit)?,
    /** Rewinds the session to the prompt with this seq and preview. */
    val onRewind: ((Long, String) -> Unit)?,
    /** Mentions a path (true: a folder) in the composer. */
    val onMention: ((String, Boolean) -> Unit)?,
)
