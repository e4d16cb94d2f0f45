/*
 * Renders a step-by-step form for a list of AskUserQuestion items. QuestionsPanel owns the state
 * for each request: the current index, one draft per question, the busy flag, the validation
 * complaint, the submit failure and the minimized and sheet flags. It passes that state to
 * QuestionCard, which lays out QuestionHeader, optional status content, QuestionBody and
 * QuestionFooter. User input comes back up through callbacks that rebuild the draft list, report
 * it through onDraftsChange and move the index. Submit and dismiss run their suspend callbacks in
 * a coroutine, and any non-null string they return is shown as the failure.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionOption
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.launch

/**
 * Interactive `AskUserQuestion` surface. It asks one question at a time, keeps typed answers as
 * drafts, and submits every collected answer together as one encoded answer.
 *
 * [onSubmit] / [onDismiss] return an error string (`null` = accepted).
 */
@Composable
fun QuestionsPanel(
    requestKey: String,
    questions: List<AskUserQuestionItem>,
    onSubmit: suspend (AskUserQuestionAnswer) -> String?,
    onDismiss: suspend () -> String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dismissIsLocal: Boolean = false,
    resetKey: String = "",
    initialDrafts: List<QuestionDraft>? = null,
    onDraftsChange: (List<QuestionDraft>) -> Unit = {},
    statusContent: (@Composable () -> Unit)? = null,
    onFocusChange: (Boolean) -> Unit = {},
) {
    // All of this state is keyed on requestKey, so a new request starts again at question 0 with
    // fresh drafts, no busy flag and no messages. The scroll state below is not keyed and carries
    // over.
    var index by remember(requestKey) { mutableIntStateOf(0) }
    // Saved drafts are reused only when their count matches the question count. For example, 3
    // saved drafts against 4 questions are dropped and four blank QuestionDraft values are used,
    // so each draft index lines up with its question.
    var drafts by remember(requestKey) {
        mutableStateOf(
            initialDrafts?.takeIf { it.size == questions.size }
                ?: List(questions.size) { QuestionDraft() },
        )
    }
    // Set when a submit or dismiss starts; cleared only when that call returns an error or when
    // resetKey changes.
    var busy by remember(requestKey) { mutableStateOf(false) }
    // Only this flag uses rememberSaveable, so it is the one value restored from saved instance
    // state; the drafts and the other flags start over if the state is recreated.
    var minimized by rememberSaveable(requestKey) { mutableStateOf(false) }
    // complaint holds a local validation message, while failure holds the string returned by
    // onSubmit or onDismiss; clearFeedback empties both.
    var complaint by remember(requestKey) { mutableStateOf<Complaint?>(null) }
    var failure by remember(requestKey) { mutableStateOf<String?>(null) }
    // When true, the card is drawn inside a bottom sheet instead of inline.
    var expanded by remember(requestKey) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Hoisted here so the inline card and the sheet card share one scroll position.
    val bodyScroll = rememberScrollState()
    // Runs on first composition and again whenever resetKey changes, clearing busy. After a
    // successful send nothing else clears busy, so this is how the card unlocks.
    LaunchedEffect(resetKey) { busy = false }
    // If index is past the end, which includes an empty question list, the panel returns before
    // emitting any UI.
    val question = questions.getOrNull(index) ?: return
    // If drafts is shorter than questions, the current question falls back to a blank draft so the
    // card can still render.
    val current = drafts.getOrNull(index) ?: QuestionDraft()
    val multiSelect = question.multiSelect == true
    val options = question.options.orEmpty()

    fun clearFeedback() {
        complaint = null
        failure = null
    }

    // Marks busy and clears old messages before launching, so the locked state shows at once. The
    // coroutine runs in the composition's scope and is cancelled if the panel leaves composition.
    fun send(block: suspend () -> String?) {
        busy = true
        clearFeedback()
        scope.launch {
            val error = block()
            // On success the panel stays busy until the request goes away.
            if (error != null) {
                busy = false
                failure = error
            }
        }
    }

    // A result of zero or more from firstIncomplete is treated as the index of a question that
    // still needs an answer: the panel jumps there and shows the incomplete message instead of
    // sending. A negative result sends the drafts, encoded together with the questions, as one
    // AskUserQuestionAnswer.
    fun submit() {
        // One snapshot is both checked and encoded, so the validation and the payload see the same
        // list.
        val values = drafts
        val missing = firstIncomplete(values)
        if (missing >= 0) {
            index = missing
            complaint = Complaint.Incomplete
            return
        }
        send { onSubmit(encodeAnswers(questions, values)) }
    }

    // Backs both the primary footer button and the text field's keyboard action. It checks only
    // the current draft. If that draft is unanswered it shows a complaint and stays; otherwise it
    // moves one step, or on the last question calls submit, which re-checks every draft.
    fun continueFlow() {
        if (!answered(current)) {
            complaint = Complaint.Unanswered
        } else if (index < questions.lastIndex) {
            index += 1
            clearFeedback()
        } else {
            submit()
        }
    }

    // Builds a new list with only the current entry transformed, so the state setter gets a new
    // value and recomposes. It then reports the list and drops stale messages.
    fun updateCurrent(transform: QuestionDraft.() -> QuestionDraft) {
        drafts = drafts.mapIndexed { i, draft ->
            if (i == index) draft.transform() else draft
        }
        onDraftsChange(drafts)
        clearFeedback()
    }

    // Replaces the current draft with a blank one marked skipped, discarding any choices or typed
    // text. It then advances, or on the last question goes to submit.
    fun skip() {
        drafts = drafts.mapIndexed { i, draft ->
            if (i == index) QuestionDraft(skipped = true) else draft
        }
        onDraftsChange(drafts)
        clearFeedback()
        if (index < questions.lastIndex) index += 1 else submit()
    }

    // In the sheet, the minimize action closes the sheet and leaves the inline card minimized.
    // Inline, when the card is compact only because height is short, setting minimized would
    // change nothing visible, since compact stays true, so the action opens the sheet instead. In
    // every other case it flips minimized.
    fun toggleMinimized(inSheet: Boolean, compact: Boolean) {
        if (inSheet) {
            expanded = false
            minimized = true
        } else if (compact && !minimized) {
            expanded = true
        } else {
            minimized = !minimized
        }
    }

    // While expanded, the card is shown in a bottom sheet; otherwise it stays inline.
    val fontScale = LocalDensity.current.fontScale
    // BoxWithConstraints supplies maxHeight, which drives both the compact decision and the inline
    // height cap.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The card is compact when minimized, or when status content is shown and the available
        // height is under 300dp times the font scale. With fontScale 1.5 the threshold is 450dp,
        // so a 400dp slot forces compact.
        val compact = minimized || (statusContent != null && maxHeight < 300.dp * fontScale)
        if (expanded) {
            // While the sheet is open, this ghost button sits in the inline slot in place of the
            // card.
            DsButton(
                text = stringResource(R.string.ux_b_view_questions),
                onClick = { expanded = true },
                variant = DsButtonVariant.Ghost,
            )
            // The sheet copy is never compact and is capped at 420dp, and its minimize callback
            // takes the inSheet branch. Closing the sheet only clears expanded, so the drafts and
            // the index are kept.
            DsBottomSheet(
                title = stringResource(R.string.harness_questions),
                onDismiss = { expanded = false },
                actions = {
                    DsIconButton(
                        icon = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.questions_collapse),
                        onClick = { expanded = false },
                    )
                },
                content = {
                    QuestionCard(
                        questions = questions,
                        index = index,
                        question = question,
                        draft = current,
                        options = options,
                        multiSelect = multiSelect,
                        complaint = complaint,
                        failure = failure,
                        enabled = enabled,
                        busy = busy,
                        dismissIsLocal = dismissIsLocal,
                        compact = false,
                        inSheet = true,
                        maxHeight = 420.dp,
                        statusContent = statusContent,
                        bodyScroll = bodyScroll,
                        onMinimize = { toggleMinimized(inSheet = true, compact = compact) },
                        onExpand = { expanded = true },
                        onChoose = { label ->
                            updateCurrent { choose(label, multiSelect) }
                            if (!multiSelect) index = advanceFrom(index, questions.size)
                        },
                        onCustom = { text -> updateCurrent { withCustom(text, multiSelect) } },
                        onAdvance = ::continueFlow,
                        onDismiss = { send(onDismiss) },
                        onPrev = { index -= 1; clearFeedback() },
                        onNext = { index += 1; clearFeedback() },
                        onSkip = ::skip,
                        onSubmit = ::continueFlow,
                        onFocusChange = onFocusChange,
                    )
                },
            )
        } else {
            // Without status content, the inline cap comes from questionCardMaxHeight: 500dp
            // available gives 300dp and 1000dp gives 420dp. With status content, the cap is the
            // smaller of the space and 420dp. In single-select mode a choice also sets index to
            // advanceFrom's result, while multi-select stays on the question. Prev and Next rely
            // on the footer disabling them at the ends to keep index in range.
            QuestionCard(
                questions = questions,
                index = index,
                question = question,
                draft = current,
                options = options,
                multiSelect = multiSelect,
                complaint = complaint,
                failure = failure,
                enabled = enabled,
                busy = busy,
                dismissIsLocal = dismissIsLocal,
                compact = compact,
                inSheet = false,
                maxHeight = if (statusContent == null) questionCardMaxHeight(maxHeight) else minOf(maxHeight, 420.dp),
                statusContent = statusContent,
                bodyScroll = bodyScroll,
                onMinimize = { toggleMinimized(inSheet = false, compact = compact) },
                onExpand = { expanded = true },
                onChoose = { label ->
                    updateCurrent { choose(label, multiSelect) }
                    if (!multiSelect) index = advanceFrom(index, questions.size)
                },
                onCustom = { text -> updateCurrent { withCustom(text, multiSelect) } },
                onAdvance = ::continueFlow,
                onDismiss = { send(onDismiss) },
                onPrev = { index -= 1; clearFeedback() },
                onNext = { index += 1; clearFeedback() },
                onSkip = ::skip,
                onSubmit = ::continueFlow,
                onFocusChange = onFocusChange,
            )
        }
    }
}

/** Shared card for both the sheet and the inline form. */
@Composable
private fun QuestionCard(
    questions: List<AskUserQuestionItem>,
    index: Int,
    question: AskUserQuestionItem,
    draft: QuestionDraft,
    options: List<AskUserQuestionOption>,
    multiSelect: Boolean,
    complaint: Complaint?,
    failure: String?,
    enabled: Boolean,
    busy: Boolean,
    dismissIsLocal: Boolean,
    compact: Boolean,
    inSheet: Boolean,
    maxHeight: Dp,
    statusContent: (@Composable () -> Unit)?,
    bodyScroll: ScrollState,
    onMinimize: () -> Unit,
    onExpand: () -> Unit,
    onChoose: (String) -> Unit,
    onCustom: (String) -> Unit,
    onAdvance: () -> Unit,
    onDismiss: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onSubmit: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
) {
    val colors = DsTheme.colors
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // True while anything inside the card holds focus, fed by onFocusChanged on the Surface below.
    var fieldFocused by remember { mutableStateOf(false) }
    // Lets the effects call the newest onFocusChange without restarting when the caller passes a
    // new lambda.
    val latestFocusChange by rememberUpdatedState(onFocusChange)
    // Reports focus only when the card has focus and the window is focused. It reruns when either
    // changes, and also reports the initial false on first composition.
    LaunchedEffect(fieldFocused, windowFocused) {
        latestFocusChange(fieldFocused && windowFocused)
    }
    // Reports false when the card leaves composition, so the caller is not left with a focused
    // state.
    DisposableEffect(Unit) {
        onDispose { latestFocusChange(false) }
    }
    // The height cap applies only when not compact; a compact card shows just the header and any
    // status content. animateContentSize animates the size change between the two.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { fieldFocused = it.hasFocus }
            .then(if (compact) Modifier else Modifier.heightIn(max = maxHeight))
            .animateContentSize(DsAnimations.expand),
        shape = DsShapes.approvalCard,
        color = colors.composerCard,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, colors.borderL2),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
            // Panel gap is a fixed 8dp in both expanded and minimized layouts.
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // closeDisabled also disables the header's minimize toggle. When dismissal is local,
            // both stay usable even while busy or disabled. The expand button is offered only
            // inline, and only with status content.
            QuestionHeader(
                item = question,
                index = index,
                total = questions.size,
                compact = compact,
                closeDisabled = !dismissIsLocal && (busy || !enabled),
                onToggle = onMinimize,
                onExpand = if (!inSheet && statusContent != null) onExpand else null,
                onDismiss = onDismiss,
            )
            if (statusContent != null) statusContent()
            // A compact card omits the body and footer, so it cannot be answered until it is
            // expanded.
            if (!compact) {
                // Locked while submitting or when disabled.
                val locked = busy || !enabled
                val last = index == questions.lastIndex
                // weight with fill = false lets the body shrink and scroll inside the capped
                // height while the header and footer keep their size.
                QuestionBody(
                    item = question,
                    draft = draft,
                    list = options,
                    multiSelect = multiSelect,
                    locked = locked,
                    isLast = last,
                    onChoose = onChoose,
                    onCustom = onCustom,
                    onAdvance = onAdvance,
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(bodyScroll),
                )
                // A submit or dismiss failure takes precedence over validation complaints; null
                // hides the error caption.
                val messageText = when {
                    failure != null -> failure
                    complaint == Complaint.Unanswered -> stringResource(R.string.questions_error_unanswered)
                    complaint == Complaint.Incomplete -> stringResource(R.string.questions_error_incomplete)
                    else -> null
                }
                // answered reflects only the current draft, so the primary button can be enabled
                // while earlier questions are still open; submit catches those.
                QuestionFooter(
                    index = index,
                    total = questions.size,
                    locked = locked,
                    answered = answered(draft),
                    error = messageText,
                    onPrev = onPrev,
                    onNext = onNext,
                    onSkip = onSkip,
                    onSubmit = onSubmit,
                )
            }
        }
    }
}

/**
 * The left part of the row is one tap target that calls onToggle. Merged semantics read the
 * question text and the collapsed or expanded state as a single element. The right side holds
 * progress, the optional expand button and close.
 */
@Composable
private fun QuestionHeader(
    item: AskUserQuestionItem,
    index: Int,
    total: Int,
    compact: Boolean,
    closeDisabled: Boolean,
    onToggle: () -> Unit,
    onExpand: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val colors = DsTheme.colors
    val stateLabel = if (compact) {
        stringResource(R.string.ux_b_collapsed)
    } else {
        stringResource(R.string.ux_b_expanded)
    }
    val toggleDescription = if (compact) {
        stringResource(R.string.questions_expand)
    } else {
        stringResource(R.string.questions_collapse)
    }
    // The chevron rotates to 0° when compact and 90° when expanded.
    val rotation by animateFloatAsState(
        targetValue = if (compact) 0f else 90f,
        animationSpec = DsAnimations.chevron,
        label = "questionCollapse",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = DsSpacing.touchTarget)
                .clickable(
                    enabled = !closeDisabled,
                    onClickLabel = toggleDescription,
                    role = Role.Button,
                    onClick = onToggle,
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = item.question
                    stateDescription = stateLabel
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chevron turns 90° while the card is expanded.
            Icon(
                imageVector = FeatherIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .graphicsLayer { rotationZ = rotation },
                tint = colors.labelTertiary,
            )
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The header caption appears only when non-blank.
                item.header?.takeIf(String::isNotBlank)?.let { header ->
                    Text(
                        header,
                        color = colors.labelTertiary,
                        style = DsType.caption11,
                    )
                }
                // The question text appears here only when compact, because otherwise the body
                // shows it; here it is capped at two lines.
                if (compact) {
                    Text(
                        item.question,
                        color = colors.labelPrimary,
                        style = DsType.std14Strong,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // index is zero-based and shown as index + 1, so index 1 of 3 questions is formatted with
        // 2 and 3. The progress label appears only when there is more than one question.
        if (total > 1) {
            Text(
                stringResource(R.string.questions_progress, index + 1, total),
                color = colors.labelTertiary,
                style = DsType.caption11,
            )
            Spacer(Modifier.width(4.dp))
        }
        if (onExpand != null) {
            DsIconButton(
                icon = Icons.Filled.OpenInFull,
                contentDescription = stringResource(R.string.ux_b_view_questions),
                onClick = onExpand,
            )
        }
        // Here onDismiss is the panel's send(onDismiss) wrapper, so a returned error shows as the
        // failure message.
        DsIconButton(
            icon = Icons.Filled.Close,
            contentDescription = stringResource(R.string.questions_dismiss),
            onClick = onDismiss,
            enabled = !closeDisabled,
            iconSize = 18.dp,
        )
    }
}

/**
 * Lists the question, the optional markdown detail, one row per option, then the free-text field.
 * Selection is keyed by label: a row is selected when its label is in draft.selected, and a tap
 * passes that label, so options with identical labels show and toggle together.
 */
@Composable
private fun QuestionBody(
    item: AskUserQuestionItem,
    draft: QuestionDraft,
    list: List<AskUserQuestionOption>,
    multiSelect: Boolean,
    locked: Boolean,
    isLast: Boolean,
    onChoose: (String) -> Unit,
    onCustom: (String) -> Unit,
    onAdvance: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DsTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = modifier) {
        Text(item.question, color = colors.labelPrimary, style = DsType.std14Strong)
        item.detail?.takeIf(String::isNotBlank)?.let { MarkdownText(it) }
        list.forEachIndexed { index, option ->
            val selected = draft.selected.contains(option.label)
            // Ordinals shown on the markers are one-based.
            OptionRow(index + 1, option, selected, multiSelect, !locked) { onChoose(option.label) }
        }
        // The field's keyboard action calls onAdvance, which is the same continueFlow as the
        // primary button.
        CustomAnswerField(
            value = draft.custom,
            hasOptions = list.isNotEmpty(),
            multiSelect = multiSelect,
            enabled = !locked,
            isLast = isLast,
            onChange = onCustom,
            onSubmit = onAdvance,
        )
    }
}

/** Whole-row tap target. Selection stays local until the answers are submitted. */
@Composable
private fun OptionRow(
    ordinal: Int,
    option: AskUserQuestionOption,
    selected: Boolean,
    multiSelect: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DsTheme.colors
    // Split a recommended marker off the label; it is shown as a pill (display only).
    val parsed = remember(option.label) { parseRecommendedLabel(option.label) }

    // The click carries option.label as received, not parsed.display, so any recommended marker
    // stays in the stored selection. The parse is remembered per label and reruns only when the
    // label changes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = DsShapes.menu,
        color = if (selected) colors.accentTertiary else colors.bgModulePlatform,
        border = if (selected) BorderStroke(1.dp, colors.accent) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OptionMarker(ordinal, selected, multiSelect)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Option labels wrap rather than truncate.
                    Text(
                        parsed.display,
                        color = if (selected) colors.accent else colors.labelPrimary,
                        style = DsType.std14,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // The pill appears only when parsing flagged the label as recommended.
                    if (parsed.recommended) {
                        DsPill(text = stringResource(R.string.questions_recommended), accent = true)
                    }
                }
                // The option description appears only when non-blank.
                option.description?.takeIf(String::isNotBlank)?.let {
                    Text(it, color = colors.labelTertiary, style = DsType.caption11)
                }
            }
        }
    }
}

/**
 * Multi-select uses a chip shape that shows a check when selected. Single-select uses a circle
 * showing the one-based ordinal, filled with the accent when selected. The ordinal is ignored in
 * multi-select mode, which is why the custom field can pass 0.
 */
@Composable
private fun OptionMarker(ordinal: Int, selected: Boolean, multiSelect: Boolean) {
    val colors = DsTheme.colors
    Surface(
        modifier = Modifier.size(20.dp),
        shape = if (multiSelect) DsShapes.chip else CircleShape,
        color = if (selected) colors.accent else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) colors.accent else colors.borderL2),
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (multiSelect) {
                if (selected) Icon(
                    Icons.Filled.Check,
                    null,
                    modifier = Modifier.size(12.dp),
                    tint = colors.onAccent,
                )
            } else Text(
                ordinal.toString(),
                color = if (selected) colors.onAccent else colors.labelTertiary,
                style = DsType.caption11,
            )
        }
    }
}

/** Free-text answer field shown below the options. */
@Composable
private fun CustomAnswerField(
    value: String,
    hasOptions: Boolean,
    multiSelect: Boolean,
    enabled: Boolean,
    isLast: Boolean,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = DsTheme.colors
    // The IME action is Done on the last question and Next otherwise. Both handlers call onSubmit,
    // which is continueFlow, so the key validates and then advances or submits; these handlers
    // replace the default IME behavior. Without options the field is multi-line with at least two
    // lines.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = {
            Text(
                stringResource(R.string.questions_custom_placeholder),
                color = colors.labelCaption,
                style = DsType.std14,
            )
        },
        leadingIcon = if (!hasOptions) null else {
            {
                // The leading marker appears only when options exist. In multi-select mode it is a
                // checkbox that is checked as soon as the text is non-blank; in single-select mode
                // it is a plain edit icon.
                if (multiSelect) OptionMarker(0, value.isNotBlank(), true)
                else Icon(
                    Icons.Filled.Edit,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.labelTertiary,
                )
            }
        },
        // Single line next to options; a taller field when the question has none.
        singleLine = hasOptions,
        minLines = if (hasOptions) 1 else 2,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colors.bgLayer1,
            unfocusedContainerColor = colors.bgLayer1,
            disabledContainerColor = colors.bgLayer1,
            focusedIndicatorColor = colors.accent,
            unfocusedIndicatorColor = colors.borderL2,
        ),
        keyboardOptions = KeyboardOptions(
            imeAction = if (isLast) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }, onNext = { onSubmit() }),
    )
}

/**
 * Emits the caption and the row straight into the caller's Column, so they take the card's 8dp
 * spacing. Prev and Next appear only with more than one question, and their enabled checks keep
 * index within 0 to total - 1.
 */
@Composable
private fun QuestionFooter(
    index: Int,
    total: Int,
    locked: Boolean,
    answered: Boolean,
    error: String?,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = DsTheme.colors
    // The error caption sits above the nav row: [◀ ▶] [grow] [Skip] [Next/Submit].
    // The `weight(1f)` spacer keeps Skip and Submit at the trailing edge.
    if (error != null) {
        Text(error, color = colors.error, style = DsType.caption11)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (total > 1) {
            DsIconButton(
                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.questions_nav_previous),
                onClick = onPrev,
                enabled = index > 0 && !locked,
                iconSize = 18.dp,
            )
            DsIconButton(
                icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = stringResource(R.string.questions_nav_next),
                onClick = onNext,
                enabled = index < total - 1 && !locked,
                iconSize = 18.dp,
            )
        }
        // This spacer takes all free width, pushing Skip and the primary button to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        // Skip is enabled whenever the card is not locked, even if the current question is
        // unanswered.
        DsButton(
            text = stringResource(R.string.questions_skip),
            onClick = onSkip,
            enabled = !locked,
            variant = DsButtonVariant.Ghost,
            size = DsButtonSize.Small,
        )
        Spacer(Modifier.width(8.dp))
        // The label reads as submitting whenever locked, which includes a disabled panel;
        // otherwise it is Next before the last question and Submit on it. The button is enabled
        // only when the current draft is answered and the card is not locked.
        DsButton(
            text = when {
                locked -> stringResource(R.string.questions_submitting)
                index < total - 1 -> stringResource(R.string.questions_next)
                else -> stringResource(R.string.questions_submit)
            },
            onClick = onSubmit,
            enabled = answered && !locked,
            variant = DsButtonVariant.Info,
            size = DsButtonSize.Small,
        )
    }
}

/**
 * Height cap of the inline question card: three fifths of the height on offer, never more than
 * 420dp, so the transcript above stays in view.
 */
fun questionCardMaxHeight(available: Dp): Dp = minOf(available * 0.6f, 420.dp)
