/*
 * Renders the question cards of one session from the SessionStore flows and lets the user switch
 * between them. ModernQuestions chooses an active card and follows the countdown of each open
 * card. It then shows buttons for the other cards and, for the active card, either an answer panel
 * or a reply summary. Panel drafts are saved as JSON in shared preferences under a host/card key
 * and read back once per key. QuestionWaitHeader fills the panel's status slot, and
 * QuestionReplyCard summarises answers and opens a sheet with all of them.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.wireJson
import com.cynoren.dshmobile.data.QuestionCardState
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.answerQuestionCard
import com.cynoren.dshmobile.data.followQuestionWait
import com.cynoren.dshmobile.data.holdQuestionCard
import com.cynoren.dshmobile.data.timedQuestionsAvailable
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.QuestionDraft
import com.cynoren.dshmobile.ui.components.QuestionsPanel
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Shows the question cards of one session: buttons for the other cards and
 * the answer panel or reply card of the active one.
 */
@Composable
public fun ModernQuestions(
    store: SessionStore,
    sessionId: String?,
    modifier: Modifier = Modifier,
) {
    val available by store.timedQuestionsAvailable.collectAsStateWithLifecycle()
    // Only an explicit false hides the block; a null (not yet known) availability still renders
    // the cards.
    if (available == false) return
    val offline = stringResource(R.string.common_offline)
    val cards by store.questionSessions.cards.collectAsStateWithLifecycle()
    val drafts = LocalContext.current.getSharedPreferences("question-drafts", Context.MODE_PRIVATE)
    // Filtering keeps the store's order, so the lastOrNull below picks the last matching card in
    // that order as the newest.
    val sessionCards = cards.filter { it.sessionId == sessionId }
    val activeHostKey = store.activeHostKey
    // The selection is forgotten whenever the host or session changes, so a card chosen elsewhere
    // never carries over.
    var activeKey by remember(activeHostKey, sessionId) { mutableStateOf<String?>(null) }
    // The newest card that is neither settled nor hidden becomes the active one.
    val newestWaitingKey = sessionCards
        .lastOrNull { it.state != "settled" && !it.hidden }
        ?.key
    // The effect reruns only when the newest waiting key changes. When it becomes null the
    // previous choice stays. For example, with A settled and B open, B becomes active; after B
    // settles, B stays selected and shows as a reply card.
    LaunchedEffect(newestWaitingKey) {
        if (newestWaitingKey != null) activeKey = newestWaitingKey
    }
    // A selected card that is hidden yields null here while activeKey keeps its key, so unhiding
    // it through its button shows it again.
    val active = sessionCards.firstOrNull { it.key == activeKey && !it.hidden }
    val scope = rememberCoroutineScope()
    // Each open card follows its countdown while it is shown here.
    sessionCards.filter { it.state == "open" }.forEach { card ->
        key(card.key) { LaunchedEffect(card.key) { store.followQuestionWait(card) } }
    }
    // Returning after the effects above still keeps the remembered selection, which is reused if
    // cards for this session appear again.
    if (sessionCards.isEmpty()) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DsSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
    ) {
        // When nothing is active, every card, hidden ones included, gets a button.
        val inactiveCards = sessionCards.filter { it.key != active?.key }
        if (inactiveCards.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Settled or queued cards offer to view answers, others to view questions. The
                // label shows at most the first 60 characters of the first question, or nothing if
                // there are none.
                inactiveCards.forEach { card ->
                    val action = stringResource(
                        if (card.state == "settled" || card.queued) R.string.ux_b_view_answers
                        else R.string.ux_b_view_questions,
                    )
                    val question = card.questions.firstOrNull()?.question.orEmpty()
                    // The card is unhidden before it is selected, because a hidden card can never
                    // become active.
                    DsButton(
                        text = "$action: ${question.take(60)}",
                        variant = DsButtonVariant.Ghost,
                        onClick = {
                            store.questionSessions.hide(card.key, hidden = false)
                            activeKey = card.key
                        },
                    )
                }
            }
        }
        if (active == null) return@Column
        // Keying on host and card restarts the remembered drafts and effects below whenever either
        // changes, so one card's drafts never leak into another.
        key(store.activeHostKey, active.key) {
            val serializer = ListSerializer(QuestionDraft.serializer())
            // Drafts are stored per host and card.
            val storageKey = "${store.activeHostKey}/${active.key}"
            // The saved drafts are read once per storage key. A missing entry makes the !! throw,
            // and malformed JSON fails decoding; both are caught and give null initial drafts.
            val saved = remember(storageKey) {
                runCatching { wireJson.decodeFromString(serializer, drafts.getString(storageKey, null)!!) }
                    .getOrNull()
            }
            // Leaving this card, by switching, a key change or leaving composition, clears its
            // focus flag in the store.
            DisposableEffect(active.key) {
                onDispose { store.questionSessions.focus(active.key, false) }
            }
            if (active.state != "settled" && !active.queued) {
                // The panel resets when state or readiness changes, for example "open/false" to
                // "open/true". Every draft change launches holdQuestionCard and writes the whole
                // draft list back to preferences.
                QuestionsPanel(
                    requestKey = storageKey,
                    questions = active.questions,
                    resetKey = "${active.state}/${active.ready}",
                    enabled = active.ready,
                    dismissIsLocal = true,
                    initialDrafts = saved,
                    onSubmit = { answer ->
                        store.answerQuestionCard(active.key, answer).let {
                            // A "Disconnected" result is shown as the localized offline text;
                            // every other result is passed through unchanged.
                            if (it == "Disconnected") offline else it
                        }
                    },
                    onDismiss = {
                        store.questionSessions.hide(active.key, hidden = true)
                        null
                    },
                    onDraftsChange = {
                        scope.launch { store.holdQuestionCard(active.key) }
                        drafts.edit().putString(storageKey, wireJson.encodeToString(serializer, it)).apply()
                    },
                    onFocusChange = { store.questionSessions.focus(active.key, it) },
                    statusContent = {
                        QuestionWaitHeader(active, onHold = { scope.launch { store.holdQuestionCard(active.key) } })
                    },
                )
            } else {
                // Settled and queued cards show a read-only summary whose close button hides the
                // card.
                QuestionReplyCard(
                    card = active,
                    onHide = { store.questionSessions.hide(active.key, hidden = true) },
                )
            }
        }
    }
}

/**
 * Turns the card's wait status into a short label and offers a button that asks for more time.
 */
@Composable
private fun QuestionWaitHeader(
    state: QuestionCardState,
    onHold: () -> Unit,
) {
    val waitStatus = questionWaitStatus(state)
    // A null remaining time becomes 0 seconds; the value is only used in the Countdown branch.
    val ownedCountdownSeconds = countdownSeconds(state.remainingMs ?: 0L)
    // The countdown number is formatted with the first configured locale.
    val countdownLocale = LocalConfiguration.current.locales[0]
    val waitLabel = when (waitStatus) {
        QuestionWaitStatus.Countdown -> pluralStringResource(
            R.plurals.ux_b_countdown_seconds,
            ownedCountdownSeconds,
            countdownNumber(ownedCountdownSeconds, countdownLocale),
        )
        QuestionWaitStatus.Paused -> stringResource(R.string.ux_b_paused)
        QuestionWaitStatus.Held -> stringResource(R.string.ux_b_held)
        QuestionWaitStatus.Continued -> stringResource(R.string.ux_b_continued)
        QuestionWaitStatus.Settled -> stringResource(R.string.harness_answered)
        QuestionWaitStatus.Queued -> stringResource(R.string.harness_reply_queued)
        // A card with no other status shows held once ready, and loading until then.
        QuestionWaitStatus.Waiting -> stringResource(
            if (state.ready) R.string.ux_b_held else R.string.common_loading,
        )
    }
    // The ticking countdown is announced with a fixed description instead of every number.
    val description = if (waitStatus == QuestionWaitStatus.Countdown) {
        stringResource(R.string.ux_b_countdown_description)
    } else {
        waitLabel
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Replacing the text's semantics makes screen readers read only the description. The
        // polite live region announces changes without interrupting.
        Text(
            waitLabel,
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics {
                    contentDescription = description
                    liveRegion = LiveRegionMode.Polite
                },
            color = DsTheme.colors.labelSecondary,
            style = DsType.small13,
        )
        // The take-time button needs a known remaining time and is not offered once the card is
        // held or continued.
        if (state.remainingMs != null && !state.held && state.state != "continued") {
            DsButton(
                text = stringResource(R.string.harness_take_time),
                variant = DsButtonVariant.Ghost,
                size = DsButtonSize.Small,
                onClick = onHold,
            )
        }
    }
}

/**
 * Summarises a settled or queued card: its state, first question and first answer, plus a sheet
 * listing every question with its answers.
 */
@Composable
private fun QuestionReplyCard(
    card: QuestionCardState,
    onHide: () -> Unit,
) {
    // The answers sheet starts closed again for each new card.
    var answersOpen by remember(card.key) { mutableStateOf(false) }
    // Settled wins over queued: a card that is both is labelled answered.
    val stateLabel = stringResource(
        if (card.queued && card.state != "settled") R.string.harness_reply_queued
        else R.string.harness_answered,
    )
    DsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                DsPill(stateLabel)
                Text(
                    card.questions.firstOrNull()?.question.orEmpty(),
                    color = DsTheme.colors.labelPrimary,
                    style = DsType.small13,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            DsIconButton(
                icon = Icons.Filled.Close,
                contentDescription = stringResource(R.string.questions_dismiss),
                onClick = onHide,
            )
        }
        val pairs = card.answers.orEmpty()
        // Only the answer whose id matches the first question's id is summarised.
        val firstAnswer = pairs.firstOrNull { it.id == card.questions.firstOrNull()?.id }
        // Selected options come first, then the custom text if it is not blank. For example,
        // selected ["A","B"] with custom " " gives "A · B".
        val firstAnswerValues = firstAnswer?.let { answer ->
            buildList {
                addAll(answer.selected)
                answer.custom?.takeIf { it.isNotBlank() }?.let(::add)
            }
        } ?: emptyList()
        val firstAnswerText = when {
            // A missing answer, or one with nothing selected and no custom text, is shown as
            // skipped.
            firstAnswerValues.isEmpty() -> stringResource(R.string.ux_b_skipped)
            else -> firstAnswerValues.joinToString(" · ")
        }
        Text(
            firstAnswerText,
            color = DsTheme.colors.labelSecondary,
            style = DsType.small13,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        DsButton(
            text = stringResource(R.string.ux_b_view_answers),
            variant = DsButtonVariant.Ghost,
            onClick = { answersOpen = true },
        )
    }
    // The sheet sits outside the card so it can cover the screen, and either dismissing it or its
    // close button closes it.
    if (answersOpen) {
        DsBottomSheet(
            title = stringResource(R.string.ux_b_view_answers),
            subtitle = stateLabel,
            onDismiss = { answersOpen = false },
            actions = {
                DsIconButton(
                    icon = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.common_close),
                    onClick = { answersOpen = false },
                )
            },
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(DsSpacing.medium),
            ) {
                // Each question is matched to its answer by id. Unlike the summary, an unanswered
                // question shows an empty line here, not the skipped label.
                card.questions.forEach { question ->
                    val pairs = card.answers.orEmpty()
                    val answer = pairs.firstOrNull { it.id == question.id }
                    val values = answer?.let {
                        buildList {
                            addAll(it.selected)
                            it.custom?.takeIf { value -> value.isNotBlank() }?.let(::add)
                        }
                    } ?: emptyList()
                    DsCard {
                        Text(
                            question.question,
                            color = DsTheme.colors.labelPrimary,
                            style = DsType.small13,
                        )
                        Text(
                            values.joinToString(" · "),
                            color = DsTheme.colors.labelSecondary,
                            style = DsType.small13,
                        )
                    }
                }
            }
        }
    }
}
