/*
 * Builds the chat input card: a text editor tied to a hoisted draft and cursor, an optional
 * reference bar, a strip of pending attachments, and an action row with add and attach buttons, a
 * context meter, a permission chip and a send button that turns into a stop button. Composer keeps
 * its own TextFieldValue copy of the draft. Edits go out through onDraftChange and onCursorChange,
 * and outside changes come back in through a LaunchedEffect keyed on draft and cursor. A tap on
 * Send sends or stops. A hold opens a send-target menu whose actions call onSendWith with a prompt
 * mode, or fall back to onSend when there is no onSendWith. PermissionChip puts one option behind
 * a confirm dialog, FileAttachmentChip shows each upload state, and CircleAction with CircleGlyph
 * draws every round button.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import com.cynoren.dshmobile.core.wire.dto.displayPermissionPreset
import com.cynoren.dshmobile.data.PROMPT_QUEUE
import com.cynoren.dshmobile.data.PROMPT_STEER
import com.cynoren.dshmobile.ui.components.ContextMeter
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.components.pressScale
import com.cynoren.dshmobile.ui.components.skeleton
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlin.math.absoluteValue

/**
 * Sending is allowed only when the composer is enabled, not preparing, has content (a non-blank
 * draft or at least one attachment) and every file attachment is Ready. For example, a blank draft
 * with one image and no files can still be sent. The same blank draft with one file that is still
 * uploading cannot.
 */
@Composable
fun Composer(
    draft: String,
    onDraftChange: (String) -> Unit,
    attachments: List<PendingAttachment>,
    onRemoveAttachment: (Int) -> Unit,
    onRetryAttachment: (Int) -> Unit,
    permissions: PermissionSelect?,
    pendingPermission: String?,
    onPermissionPick: (String) -> Unit,
    contextBreakdown: ContextBreakdownView?,
    contextPressure: ContextPressureView?,
    running: Boolean,
    enabled: Boolean,
    onOpenSheet: () -> Unit,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    preparing: Boolean = false,
    cursor: Int = draft.length,
    onCursorChange: (Int) -> Unit = {},
    references: List<DraftReference> = emptyList(),
    onOpenReference: (DraftReference) -> Unit = {},
    onAddReference: () -> Unit = {},
    onSendWith: ((String, String) -> Unit)? = null,
    focusTick: Int = 0,
) {
    // The editor is remembered once, from the first draft and cursor. Later parameter changes do
    // not rebuild it, so the effect below copies them in.
    var editor by remember { mutableStateOf(TextFieldValue(draft, TextRange(cursor))) }
    LaunchedEffect(draft, cursor) {
        // The editor is overwritten only when its text or caret differs from the hoisted values.
        // When it is the editor's own edit coming back, nothing changes, so a range selection
        // survives. If the user selects 2..5 and 5 is reported as the cursor, the values match and
        // the range is kept. Otherwise the caret is collapsed and clamped: cursor 7 on draft "hi"
        // becomes 2.
        if (editor.text != draft || editor.selection.end != cursor) {
            editor = editor.copy(
                text = draft,
                selection = TextRange(cursor.coerceIn(0, draft.length)),
            )
        }
    }
    val colors = DsTheme.colors
    val haptics = LocalHapticFeedback.current
    // Only File attachments are checked here. Images have no upload state and always count as
    // ready.
    val allReady =
        attachments.none { it is PendingAttachment.File && it.state !is FileUploadState.Ready }
    val canSend =
        enabled && !preparing && (draft.isNotBlank() || attachments.isNotEmpty()) && allReady
    // These wrappers let the send and edit handlers read the newest draft and callbacks, even if a
    // child still holds a lambda from an earlier composition.
    val currentDraft by rememberUpdatedState(draft)
    val currentOnDraftChange by rememberUpdatedState(onDraftChange)
    val currentOnSend by rememberUpdatedState(onSend)
    // Set by a hold on Send and cleared after every menu action, DISMISS included.
    var sendMenuOpen by remember { mutableStateOf(false) }
    // The requester is attached to the text field below. The keyboard controller may be null, so
    // it is called null-safely.
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // A positive focus tick asks for keyboard focus and shows the keyboard.
    LaunchedEffect(focusTick) {
        // A tick of 0, the default, never focuses. Each new positive value, such as 1 to 2, runs
        // the effect again. requestFocus can throw when the requester is not yet attached to a
        // focus target, so runCatching keeps the effect going and the keyboard is still shown.
        if (focusTick > 0 && enabled) {
            runCatching { requester.requestFocus() }
            controller?.show()
        }
    }
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small)
                // Growing/shrinking chrome (reference rows, multi-line draft) animates
                // instead of jump-cutting.
                .animateContentSize(),
        shape = DsShapes.composer,
        color = colors.composerCard,
        border = BorderStroke(1.dp, colors.borderL1),
    ) {
        BoxWithConstraints {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Removing a reference rewrites the editor text first, then reports the new text
                // and caret upward. The hoisted values then match the editor, and the sync effect
                // leaves it alone. Clear works the same way but removes all references at once.
                if (references.isNotEmpty()) {
                    ReferenceBar(
                        references = references,
                        onOpen = onOpenReference,
                        onRemove = { entry ->
                            val keep = references - entry
                            editor =
                                removeReferenceText(
                                    value = editor,
                                    token = entry.mention,
                                    remainingReferences = keep,
                                )
                            onDraftChange(editor.text)
                            onCursorChange(editor.selection.end)
                        },
                        onClear = {
                            editor = clearReferenceText(editor, references)
                            onDraftChange(editor.text)
                            onCursorChange(editor.selection.end)
                        },
                    )
                }

                // Multi-line growing input: 2 lines min, 8 max, scrolls beyond.
                BasicTextField(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(requester)
                            .padding(DsSpacing.medium),
                    value = editor,
                    onValueChange = {
                        editor = it
                        currentOnDraftChange(it.text)
                        onCursorChange(it.selection.end)
                    },
                    enabled = enabled,
                    textStyle = DsType.body15.copy(color = colors.labelPrimary),
                    cursorBrush = SolidColor(colors.accentText),
                    minLines = 2,
                    maxLines = 8,
                    decorationBox = { inner ->
                        if (editor.text.isEmpty()) {
                            // The hint reads the local editor, not the hoisted draft, so it
                            // disappears on the first keystroke, before the parent has recomposed.
                            Text(
                                stringResource(R.string.chat_composer_hint),
                                style = DsType.body15,
                                color = colors.labelTertiary,
                            )
                        }
                        inner()
                    },
                )
                // Pending image and file attachments; hidden when empty.
                if (attachments.isNotEmpty()) {
                    // The indices passed to the remove and retry callbacks are positions in this
                    // attachments list.
                    AttachmentStrip(attachments, onRemoveAttachment, onRetryAttachment)
                }

                // One action row: add/attach · context metrics · permission chip · Send.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(DsSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
                ) {
                    // Both leading buttons are 34 dp, transparent, and disabled together with the
                    // text field.
                    CircleAction(
                        icon = Icons.Filled.Add,
                        contentDescription = stringResource(R.string.harness_add_reference),
                        size = 34,
                        containerColor = Color.Transparent,
                        iconTint = colors.labelSecondary,
                        enabled = enabled,
                        onClick = onAddReference,
                    )
                    CircleAction(
                        icon = Icons.Outlined.AttachFile,
                        contentDescription = stringResource(R.string.chat_composer_attach),
                        size = 34,
                        containerColor = Color.Transparent,
                        iconTint = colors.labelSecondary,
                        enabled = enabled,
                        onClick = onOpenSheet,
                    )
                    // The weighted spacer pushes the meter, the chip and Send to the end of the
                    // row.
                    Spacer(Modifier.weight(1f))
                    ContextMeter(contextBreakdown, contextPressure)
                    PermissionChip(permissions, pendingPermission, enabled, onPermissionPick)
                    // sendFlip animates between 0 (Send) and 1 (Stop). With a damping ratio below
                    // 1 the spring is underdamped and can briefly overshoot. Color, glyph and the
                    // selected state all switch at the 0.5 mark.
                    val sendFlip by animateFloatAsState(
                        // Don't flip the button to Stop while the prompt is still being
                        // prepared: there is no agent turn yet.
                        targetValue = if (running && !preparing) 1f else 0f,
                        animationSpec = spring(dampingRatio = 0.72f),
                        label = "send-flip",
                    )
                    // Stop stays enabled while a turn is running, even if canSend is false. The
                    // spoken label switches at once from running and preparing, while the drawn
                    // glyph switches only at the animation midpoint.
                    CircleAction(
                        icon = Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(if (running && !preparing) R.string.chat_composer_stop else R.string.chat_composer_send),
                        size = 34,
                        containerColor = if (sendFlip > 0.5f) colors.danger else colors.accent,
                        iconTint = colors.onAccent,
                        enabled = canSend || (running && !preparing),
                        onClick = {
                            if (running && !preparing) {
                                // Stop takes priority: while a turn runs, a tap never sends.
                                onStop()
                                return@CircleAction
                            }
                            if (attachments.any { it is PendingAttachment.File }) {
                                currentOnSend(currentDraft)
                                return@CircleAction
                            }
                            // Strip the trailing newline an Enter left, so the sent text is clean.
                            val (line, _) = splitComposerEnter(currentDraft)
                            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                            val handler = onSendWith
                            if (handler != null) handler(line, "") else currentOnSend(line)
                        },
                        modifier = Modifier.semantics {
                            // Exposes the same 0.5 threshold used for the red color and the Stop
                            // glyph, so assistive tools see the flipped state.
                            selected = sendFlip > 0.5f
                        },
                        onHold = { sendMenuOpen = true },
                        holdLabel = stringResource(R.string.hold_send_tip),
                        content = {
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .graphicsLayer {
                                            // Worked values: at flip 0 there is no rotation, scale
                                            // is 0.72 and alpha is 1. At 0.5 the glyph has turned
                                            // 360°, scale is 0.86 and alpha is 0. At 1 it has
                                            // turned 720°, scale is 1.0 and alpha is 1. That is
                                            // two full turns, and the Send glyph rests smaller
                                            // than the Stop glyph.
                                            rotationZ = sendFlip * 720f
                                            scaleX = 0.72f + 0.28f * sendFlip
                                            scaleY = scaleX
                                            // This is 1 at rest (0 and 1) and dips linearly to 0
                                            // at the flip's midpoint, where the glyph changes.
                                            alpha = (sendFlip - 0.5f).absoluteValue * 2f
                                        },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The glyph swaps at 0.5, exactly where the alpha above reaches 0,
                                // so the swap is never seen.
                                Icon(
                                    imageVector = if (sendFlip > 0.5f) Icons.Filled.Stop else Icons.AutoMirrored.Filled.Send,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = colors.onAccent,
                                )
                            }
                        },
                    )
                    // resolveSendMenu runs only while the menu is open, and SendTargetMenu gets
                    // null while it is closed. pairedAgent is always passed as true here.
                    val menuData = if (sendMenuOpen) {
                        resolveSendMenu(
                            hasContent = canSend,
                            pairedAgent = true,
                        )
                    } else {
                        null
                    }
                    // Holding Send opens the send-target menu.
                    SendTargetMenu(menuData) { action ->
                        when (action) {
                            // The mode text is split from the local editor, while the fallback
                            // text is split from the hoisted draft. handled is Unit whenever
                            // onSendWith exists, so onSend runs only when onSendWith is null.
                            SendMenuAction.SEND_DESKTOP_ONLY -> {
                                val (text, _) = splitComposerEnter(editor.text)
                                val (trimmed, _) = splitComposerEnter(draft)
                                val handled = onSendWith?.invoke(text, PROMPT_STEER)
                                if (handled == null) onSend(trimmed)
                            }

                            // Same routing as the desktop-only action, but with PROMPT_QUEUE as
                            // the mode.
                            SendMenuAction.SEND_AND_MOBILE_COPY -> {
                                val (text, _) = splitComposerEnter(editor.text)
                                val (trimmed, _) = splitComposerEnter(draft)
                                val handled = onSendWith?.invoke(text, PROMPT_QUEUE)
                                if (handled == null) onSend(trimmed)
                            }

                            SendMenuAction.DISMISS -> Unit
                        }
                        // Any outcome, including DISMISS, closes the menu.
                        sendMenuOpen = false
                    }
                }
            }
        }
    }
}

/**
 * Shows the active permission option and lets the user pick another. Nothing is drawn when select
 * is null. A non-null value is a pick still awaiting the outside; while it is set, the chip shows
 * a skeleton shimmer, ignores taps, and displays that value instead of select.currentValue.
 */
@Composable
internal fun PermissionChip(
    select: PermissionSelect?,
    value: String?,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    if (select == null) return
    val colors = DsTheme.colors
    var open by remember { mutableStateOf(false) }
    // Holds an option waiting for the full-access confirmation. This is separate from value, which
    // comes from the caller.
    var pending by remember { mutableStateOf<String?>(null) }
    val current = value ?: select.currentValue
    val selected = select.options.firstOrNull { it.value == current }
    // If the current value matches no option, the label falls back to the custom string. For
    // example, a currentValue missing from options shows the custom label.
    val label =
        selected?.let { displayPermissionPreset(it.value, it.name) }
            ?: stringResource(R.string.permission_custom)
    Box {
        Row(
            modifier =
                Modifier
                    .clip(DsShapes.cube)
                    .clickable(enabled = enabled && value == null) { open = true }
                    .heightIn(min = 36.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .then(
                        if (value != null) {
                            Modifier.skeleton(colors.bgLayer2, colors.hover, DsShapes.cube)
                        } else {
                            Modifier
                        },
                    ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                Icons.Outlined.Shield,
                contentDescription = stringResource(R.string.permission_preset),
                modifier = Modifier.size(14.dp),
                tint =
                    if (current == "danger-full-access") {
                        // The shield turns to the warning color only for the "danger-full-access"
                        // value.
                        colors.warnLabel
                    } else {
                        colors.labelTertiary
                    },
            )
            Text(
                label,
                style = DsType.small13,
                color = colors.labelSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Filled.KeyboardArrowDown,
                null,
                Modifier.size(12.dp),
                tint = colors.labelTertiary,
            )
        }
        // A pick of "danger-full-access" is parked in pending instead of being reported. Any other
        // pick calls onPick at once. The menu closes in both cases.
        if (open) {
            PermissionMenu(
                select = select,
                current = current,
                onDismiss = { open = false },
                onPick = { next ->
                    open = false
                    if (next == "danger-full-access") {
                        pending = next
                    } else {
                        onPick(next)
                    }
                },
            )
        }
    }
    // The confirm dialog sits outside the chip's Box. Confirming reports the parked option.
    // Dismissing drops it without calling onPick.
    pending?.let { option ->
        FullAccessConfirmDialog(
            onDismiss = { pending = null },
            onConfirm = {
                pending = null
                onPick(option)
            },
        )
    }
}

/**
 * Lays out each attachment as a 56 dp image tile or a file chip, each with a remove badge overlaid
 * in its top-end corner.
 */
@Composable
internal fun AttachmentStrip(
    attachments: List<PendingAttachment>,
    onRemove: (Int) -> Unit,
    onRetry: (Int) -> Unit,
) {
    val colors = DsTheme.colors
    // Attachments scroll horizontally; the row is the scroller, chips size themselves.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
    ) {
        // index is captured per item, so the remove and retry lambdas target that position at
        // composition time.
        attachments.forEachIndexed { index, attachment ->
            Box {
                when (attachment) {
                    is PendingAttachment.Image ->
                        Box(
                            modifier =
                                Modifier
                                    .size(56.dp)
                                    .clip(DsShapes.block)
                                    .background(colors.bgModulePlatform),
                        ) {
                            // With no preview bitmap, the tile stays an empty tinted square.
                            attachment.preview?.let { bitmap ->
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = attachment.name,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }

                    is PendingAttachment.File ->
                        FileAttachmentChip(
                            file = attachment,
                            onRetry = { onRetry(index) },
                        )
                }
                // The 18 dp remove badge sits on top of either kind of tile and calls onRemove
                // with this item's index.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(colors.toastBg)
                            .clickable { onRemove(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge's spoken label says whether a file or an image will be removed.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription =
                            stringResource(
                                if (attachment is PendingAttachment.File) {
                                    R.string.chat_composer_remove_file
                                } else {
                                    R.string.chat_composer_remove_image
                                },
                            ),
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * A file chip: an 18 dp file icon (a circular progress ring while the bytes
 * stream), the file **name**, and a caption under it: uploading, the size once
 * ready, or a failure note. A failed chip is tinted with the error color and
 * tapping it re-runs the upload.
 */
@Composable
private fun FileAttachmentChip(
    file: PendingAttachment.File,
    onRetry: () -> Unit,
) {
    val colors = DsTheme.colors
    val state = file.state
    // One failed flag drives the error border, the icon and caption color, and whether tapping
    // retries. Only failed chips are clickable.
    val failed = state is FileUploadState.Failed
    // The 22 dp end padding keeps the name and caption clear of the 18 dp remove badge that the
    // strip overlays at the top-end corner.
    Row(
        modifier =
            Modifier
                .height(56.dp)
                .widthIn(min = 120.dp, max = 200.dp)
                .clip(DsShapes.block)
                .background(colors.bgModulePlatform)
                .border(1.dp, if (failed) colors.error else colors.borderL3, DsShapes.block)
                .clickable(enabled = failed) { onRetry() }
                .padding(start = 10.dp, end = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the Uploading state shows a ring. Ready and Failed both show the document icon,
        // tinted by failed.
        when (state) {
            is FileUploadState.Uploading ->
                CircularProgressIndicator(
                    progress = {
                        if (file.size > 0) {
                            (state.sent.toFloat() / file.size).coerceIn(0f, 1f)
                        } else {
                            // An unknown or zero size shows an empty ring instead of dividing by
                            // zero. Otherwise the fraction is sent over size, clamped: 512 of 2048
                            // gives 0.25.
                            0f
                        }
                    },
                    modifier = Modifier.size(18.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                    trackColor = colors.borderL3,
                )

            else ->
                Icon(
                    Icons.Outlined.Description,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (failed) colors.error else colors.labelSecondary,
                )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = file.name,
                style = DsType.small13,
                color = colors.labelPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption covers Uploading, Ready and Failed. The Ready size comes from
            // state.file.bytes, not from file.size.
            val caption =
                when (state) {
                    is FileUploadState.Uploading -> stringResource(R.string.chat_attachment_uploading)
                    is FileUploadState.Ready -> fileSizeText(state.file.bytes)
                    is FileUploadState.Failed -> stringResource(R.string.chat_attachment_upload_failed)
                }
            Text(
                text = caption,
                style = DsType.caption11,
                color = if (failed) colors.error else colors.labelTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws a round button whose size is given in dp as an Int. Without onHold, the Surface's own
 * onClick handles taps. With onHold, clickableWithHold on the modifier handles both tap and hold.
 * In both paths the same interaction source drives the press-scale effect.
 */
@Composable
internal fun CircleAction(
    icon: ImageVector?,
    contentDescription: String,
    size: Int,
    containerColor: Color,
    iconTint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onHold: (() -> Unit)? = null,
    holdLabel: String? = null,
    content: @Composable (() -> Unit)? = null,
) {
    // Touch feedback: one interaction source shared by the press scale and the click.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's modifier comes first, then the press scale to 0.9, the size and the spoken
    // label. mergeDescendants is false, so the label belongs to the button itself.
    val a11yModifier = modifier
        .pressScale(interactionSource, 0.9f)
        .size(size.dp)
        .semantics(mergeDescendants = false) { this.contentDescription = contentDescription }
    // Choosing the path by onHold means a plain button never installs hold handling. A null
    // holdLabel becomes an empty string.
    if (onHold == null) {
        Surface(
            onClick = onClick,
            modifier = a11yModifier,
            enabled = enabled,
            shape = CircleShape,
            color = containerColor,
            interactionSource = interactionSource, // shared with pressScale
        ) { CircleGlyph(icon, size, iconTint, content) }
    } else {
        // The hold gesture lives on the container modifier; this Surface has no
        // click handler of its own.
        Surface(
            modifier = a11yModifier
                .clip(CircleShape)
                .clickableWithHold(
                    holdLabel.orEmpty(),
                    onHold,
                    enabled,
                    Role.Button,
                    interactionSource,
                    onClick,
                ),
            shape = CircleShape,
            color = containerColor,
        ) { CircleGlyph(icon, size, iconTint, content) }
    }
}

/**
 * Fills the button and centers its content. Custom content wins over the icon. An icon is drawn at
 * 46% of the button size, so a 34 dp button gets a 15.64 dp glyph. With neither, the button is
 * left blank.
 */
@Composable
private fun CircleGlyph(
    icon: ImageVector?,
    size: Int,
    tint: Color,
    content: (@Composable () -> Unit)?,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content?.invoke()
            ?: icon?.let { glyph ->
                Icon(glyph, contentDescription = null, modifier = Modifier.size((size * 0.46f).dp), tint = tint)
            }
    }
}
