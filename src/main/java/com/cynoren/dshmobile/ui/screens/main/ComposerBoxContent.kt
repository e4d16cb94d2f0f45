/*
 * Builds the composer's input area: a strip of reference chips, a multiline draft field that
 * highlights references, a caption and attachment strip, and a control row with commands, add
 * reference, the permission chip, the context meter, send and stop. The draft lives in two places
 * that are kept in step: the shared editor state holding a TextFieldValue, and the caller's draft
 * through onDraftChange and onCursorChange. Every path that edits or sends writes the editor first
 * and reports to the caller after. Sending by hardware Enter, by the send button or by a hold menu
 * action takes the text, clears the editor and the draft, and then hands the text to a send
 * callback; the last two do this through submitDraft.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import com.cynoren.dshmobile.ui.components.ContextMeter
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.HoldAction
import com.cynoren.dshmobile.ui.components.HoldMenu
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The composer's input box: reference chips, the draft field, staged attachments and the
 * action row below them.
 *
 * **Layout.** When the box has a bounded height, the draft area takes a `weight(1f, fill = false)`
 * share of it, so the field's `maxLines` cap holds against a real height and a long draft
 * scrolls inside the field instead of pushing the rest of the column away.
 */
@Suppress("LongParameterList")
@Composable
internal fun BoxWithConstraintsScope.ComposerBoxContent(
    references: List<DraftReference>,
    colors: DsColors,
    fieldFocus: FocusRequester,
    canSend: Boolean,
    currentDraft: State<String>,
    currentOnDraftChange: State<(String) -> Unit>,
    currentOnSend: State<(String) -> Unit>,
    onDraftChange: (String) -> Unit,
    onCursorChange: (Int) -> Unit,
    enabled: Boolean,
    preparing: Boolean,
    attachments: List<PendingAttachment>,
    onOpenReference: (DraftReference) -> Unit,
    draft: String,
    editor: MutableState<TextFieldValue>,
    onRemoveAttachment: (Int) -> Unit,
    onRetryAttachment: (Int) -> Unit,
    onOpenSheet: () -> Unit,
    onAddReference: () -> Unit,
    contextBreakdown: ContextBreakdownView?,
    contextPressure: ContextPressureView?,
    onSendWith: ((String, String) -> Unit)?,
    haptics: HapticFeedback,
    running: Boolean,
    permissions: PermissionSelect?,
    pendingPermission: String?,
    onPermissionPick: (String) -> Unit,
    sendMenuOpen: MutableState<Boolean>,
    onStop: () -> Unit,
) {
    // Read from the BoxWithConstraints scope; the weight modifiers below are applied only when
    // this is true, and otherwise the children take their natural height.
    val hasBoundedHeight = constraints.hasBoundedHeight
    // The outer column stacks the draft area over the control row with small spacing between them.
    Column(
        modifier =
            Modifier
                .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
        verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
    ) {
        // References, draft and attachments share the bounded share of the height.
        Column(
            modifier =
                Modifier
                    .then(if (hasBoundedHeight) Modifier.weight(1f, fill = false) else Modifier),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
        ) {
            // One chip per reference in the draft, in a horizontally scrolling strip.
            if (references.isNotEmpty()) {
                // The chip strip scrolls sideways, so any number of references fits on one line
                // without wrapping.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The accessibility label is formatted from the kind's label and the reference
                    // label for each chip.
                    references.forEach { reference ->
                        val referenceLabel = stringResource(R.string.ux_b_open_reference, referenceKindLabel(reference.kind), reference.label)
                        // Each chip is clipped to the cube shape with a solid hover background,
                        // and holds an open target followed by a remove button.
                        Row(
                            modifier =
                                Modifier
                                    .clip(DsShapes.cube)
                                    .background(colors.hoverSolid),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The open target: at least a touch target tall and wide, at most
                            // 210dp wide, announced as one node with the kind and the label.
                            Row(
                                modifier =
                                    Modifier
                                        .heightIn(min = DsSpacing.touchTarget)
                                        .widthIn(min = DsSpacing.touchTarget, max = 210.dp)
                                        .clickable { onOpenReference(reference) }
                                        .semantics(mergeDescendants = true) { contentDescription = referenceLabel }
                                        .padding(horizontal = DsSpacing.small),
                                horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon has a null description because the merged row already
                                // carries referenceLabel.
                                Icon(
                                    imageVector = referenceKindIcon(reference.kind),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.labelSecondary,
                                )
                                // A single ellipsized line, so a long label is cut off by the
                                // 210dp width cap instead of growing the chip.
                                Text(
                                    text = reference.label.technicalDisplay(),
                                    color = colors.labelSecondary,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = DsType.small13,
                                )
                            }
                            // The remove button gets its own label, so it is announced apart from
                            // the merged open target.
                            val removeLabel = stringResource(R.string.ux_b_remove_reference, reference.label)
                            // The cut uses removeRange(start, end) with end exclusive, so start
                            // must not exceed end and both must lie within the draft, or
                            // removeRange throws. For example, with draft "see @foo now" and a
                            // reference from 4 to 8, the draft becomes "see  now" and the caret
                            // sits at 4.
                            DsIconButton(
                                icon = Icons.Filled.Close,
                                contentDescription = removeLabel,
                                onClick = {
                                    // Cut the reference's span out of the draft and the field, and put the caret where it began.
                                    editor.value = TextFieldValue(draft.removeRange(reference.start, reference.end), TextRange(reference.start))
                                    onDraftChange(editor.value.text)
                                    onCursorChange(reference.start)
                                },
                            )
                        }
                    }
                }
            }
            // Reading the editor state here makes the field recompose whenever any path writes a
            // new TextFieldValue.
            val draftText = editor.value
            // The colours are pulled into locals so they can serve as remember keys for the
            // transformation.
            val accent = colors.accent
            val accentTertiary = colors.accentTertiary
            // Rebuilt only when the references or the two highlight colours change.
            val render =
                remember(references, accent, accentTertiary) {
                    // The highlight is one SpanStyle that sets both the text colour and the
                    // background behind reference text.
                    ReferenceTransformation(
                        references,
                        SpanStyle(color = colors.accent, background = colors.accentTertiary),
                    )
                }
            // atomicReferenceEdit gets the text from before this edit (editor.value.text), the
            // proposed value and the current references. The caret reported to the caller is the
            // end of the resolved selection.
            TextField(
                value = draftText,
                onValueChange = { updated ->
                    // Edits that touch a reference are resolved against the whole reference
                    // before they reach the editor state and the callbacks.
                    val resolved = atomicReferenceEdit(editor.value.text, updated, references)
                    editor.value = resolved
                    onDraftChange(resolved.text)
                    onCursorChange(resolved.selection.end)
                },
                modifier =
                    Modifier
                        .then(if (hasBoundedHeight) Modifier.weight(1f, fill = false) else Modifier)
                        .fillMaxWidth()
                        .focusRequester(fieldFocus)
                        // A hardware Enter sends; Shift+Enter falls through to the field.
                        .onPreviewKeyEvent { event ->
                            if (canSend &&
                                event.type == KeyEventType.KeyDown &&
                                event.key == Key.Enter &&
                                !event.isShiftPressed
                            ) {
                                // The key handler reads the State rather than the draft parameter,
                                // so it sees the text as it is when the key arrives. The text is
                                // taken before the next two lines clear the editor and the draft.
                                val text = currentDraft.value
                                // Clearing follows the same order as submitDraft: editor first,
                                // then the caller's draft. Unlike submitDraft, this path gives no
                                // haptic feedback.
                                editor.value = TextFieldValue("")
                                // Called through the State holder, so the current callback is used
                                // even if the parameter changed after this modifier was built.
                                currentOnDraftChange.value("")
                                // The send callback gets the text taken above, not the field's now
                                // empty value.
                                currentOnSend.value(text)
                                // Returning true consumes the Enter key down, so the field never
                                // sees it and inserts no newline.
                                true
                            } else {
                                // Every other key, Enter with Shift, and Enter while canSend is
                                // false all reach the field unchanged.
                                false
                            }
                        },
                enabled = enabled,
                textStyle = DsType.std14,
                placeholder = { messagePlaceholder(colors) },
                // Renders the references in the draft with the highlight style.
                visualTransformation = render,
                // Multiline, capped at eight lines.
                singleLine = false,
                maxLines = 8,
                minLines = 1,
                colors =
                    TextFieldDefaults.colors(
                        focusedTextColor = colors.labelPrimary,
                        unfocusedTextColor = colors.labelPrimary,
                        // Transparent containers and indicators: the surrounding box draws the surface.
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = colors.accent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
            )
            // A caption under the field while preparing is true; the field stays as it is.
            if (preparing) {
                Text(text = stringResource(R.string.photos_preparing), style = DsType.caption11)
            }
            // Staged attachments, with remove and retry controls.
            AnimatedVisibility(visible = attachments.isNotEmpty()) {
                // The remove and retry callbacks, which take an Int, are passed through to the
                // strip unchanged.
                AttachmentStrip(
                    attachments = attachments,
                    onRemove = onRemoveAttachment,
                    onRetry = onRetryAttachment,
                )
            }
        }
        // The control row below the draft: commands, add reference, the permission chip,
        // the context meter, send, and stop while a turn is running.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(DsSpacing.compact),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The commands button and the reference button below both use the size value 30 (send
            // uses 40) and both are disabled with the field when enabled is false.
            CircleAction(
                Icons.Filled.Add,
                stringResource(R.string.chat_composer_commands),
                30,
                colors.hoverSolid,
                colors.labelPrimary,
                enabled,
                onOpenSheet,
            )
            // Opens the reference picker through onAddReference; the chips above only appear once
            // references reach the caller's list.
            CircleAction(
                FeatherIcons.atSign,
                stringResource(R.string.harness_add_reference),
                30,
                colors.hoverSolid,
                colors.labelPrimary,
                enabled,
                onAddReference,
            )
            // The permission chip takes the remaining width.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // permissions and pendingPermission may be null and are passed through as given;
                // the weighted Box pushes the meter and send to the row's end.
                PermissionChip(
                    select = permissions,
                    value = pendingPermission,
                    enabled = enabled,
                    onPick = onPermissionPick,
                )
            }
            // Both context views may be null and are passed through unchanged.
            ContextMeter(contextBreakdown, contextPressure)
            // Fill and arrow tint ease between the enabled and disabled look.
            val sendFill by
                animateColorAsState(
                    targetValue = if (canSend) colors.buttonInfoFill else colors.buttonPrimaryDimmed,
                    animationSpec = DsAnimations.tabSwapColor,
                    label = "sendFill",
                )
            // White arrow on the info fill when sending is possible, the tertiary label colour on
            // the dimmed fill when it is not.
            val sendTint by
                animateColorAsState(
                    targetValue = if (canSend) Color.White else colors.labelTertiary,
                    animationSpec = DsAnimations.tabSwapColor,
                    label = "sendTint",
                )
            // The send button shrinks slightly while sending is not possible.
            val sendScale by
                animateFloatAsState(
                    targetValue = if (canSend) 1.0f else 0.92f,
                    animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f),
                    label = "sendScale",
                )
            // The steer/queue hold menu exists only while a turn is running and sending is possible.
            val sendWith = if (onSendWith != null && running && canSend) onSendWith else null
            // The same label string serves both the button's description and its enabled state
            // below, which is canSend.
            val sendLabel = stringResource(R.string.chat_composer_send)
            // Pressing sends through submitDraft with currentOnSend. The argument after the
            // modifier is a lambda that sets sendMenuOpen, or null when sendWith is null, so the
            // menu cannot be opened unless a turn is running and sending is possible.
            CircleAction(
                Icons.Filled.ArrowUpward,
                sendLabel,
                40,
                sendFill,
                sendTint,
                canSend,
                { submitDraft(haptics, currentDraft, editor, currentOnDraftChange) { currentOnSend.value(it) } },
                Modifier.graphicsLayer {
                    // The scale is applied in the graphics layer, so it changes only how the
                    // button is drawn, not its measured size; the neighbours do not move. At 0.92
                    // a 40 unit button draws at about 36.8.
                    scaleX = sendScale
                    scaleY = sendScale
                },
                if (sendWith == null) null else { { sendMenuOpen.value = true } },
                stringResource(R.string.hold_send_label),
            )
            // Keyed on whether sendWith is null, so it runs again only when that flips. When the
            // turn stops or sending becomes impossible, the open flag is reset, and an old flag
            // cannot bring the menu back later.
            LaunchedEffect(sendWith == null) {
                if (sendWith == null) sendMenuOpen.value = false
            }
            // The sendWith check also hides the menu during the frame before the effect above
            // resets the flag.
            if (sendMenuOpen.value && sendWith != null) {
                // Both actions clear the draft and give haptic feedback through submitDraft; they
                // differ only in the mode string, "steer" or "queue", passed as the second
                // argument to sendWith.
                HoldMenu(
                    onDismiss = { sendMenuOpen.value = false },
                    actions =
                        listOf(
                            HoldAction(
                                label = stringResource(R.string.hold_send_steer),
                                icon = Icons.Outlined.Bolt,
                                detail = stringResource(R.string.chat_composer_mode_steer_hint),
                                onClick = {
                                    submitDraft(haptics, currentDraft, editor, currentOnDraftChange) { text ->
                                        sendWith(text, "steer")
                                    }
                                },
                            ),
                            HoldAction(
                                label = stringResource(R.string.hold_send_queue),
                                icon = Icons.Outlined.Schedule,
                                detail = stringResource(R.string.chat_composer_mode_queue_hint),
                                onClick = {
                                    submitDraft(haptics, currentDraft, editor, currentOnDraftChange) { text ->
                                        sendWith(text, "queue")
                                    }
                                },
                            ),
                        ),
                )
            }
            // The stop toggle beside send, shown only while a turn is running.
            AnimatedVisibility(
                visible = running,
                enter =
                    fadeIn(DsAnimations.fade) +
                        expandHorizontally(DsAnimations.expand) +
                        scaleIn(initialScale = 0.85f),
                exit =
                    fadeOut(DsAnimations.fade) +
                        shrinkHorizontally(DsAnimations.expand) +
                        scaleOut(targetScale = 0.85f),
            ) {
                // The stop button gets the shared haptics and onStop; the enter and exit
                // animations above set only how it appears and goes.
                stopButton(colors, haptics, onStop)
            }
        }
    }
}

/**
 * Takes the current draft, clears the editor and the draft, gives haptic feedback and hands
 * the taken text to [send].
 */
private fun submitDraft(
    feedback: HapticFeedback,
    draftState: State<String>,
    editorState: MutableState<TextFieldValue>,
    clearState: State<(String) -> Unit>,
    send: (String) -> Unit,
) {
    // The text is read before anything is cleared; reading it after the two clearing lines would
    // likely yield the cleared draft.
    val text = draftState.value
    // The editor is reset to an empty value with the caret at 0, so the field empties at once
    // without waiting for the caller.
    editorState.value = TextFieldValue("")
    // The caller's draft is cleared through the State holder, so the current callback is used even
    // if the parameter changed since the lambda was created.
    clearState.value("")
    // The LongPress haptic is given on every submit, whichever path calls it.
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    // The text goes out as it was read, even when empty; callers gate submits with canSend.
    send(text)
}
