/*
 * Adds hold (long-press) behaviour to UI elements, along with the surfaces a hold leads to: a
 * bottom-sheet menu of actions, a clipboard copier and a selectable-text dialog. The two modifiers
 * fire haptic feedback and call the caller's onHold, and both expose the hold as an accessibility
 * long-click action. HoldMenu closes itself through onDismiss before it runs the chosen action.
 * SelectTextDialog copies through rememberCopier, so its Copy all button gets the same haptic and
 * toast feedback.
 */
package com.cynoren.dshmobile.ui.components

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Presses shorter than this many milliseconds never set the pressed state, so quick taps do not
 * trigger the shrink animation.
 */
private const val HOLD_FEEDBACK_DELAY_MS = 90L
/**
 * This public tag is applied to the HoldMenu sheet through testTag.
 */
const val HOLD_MENU_TAG = "hold-menu"

/** Adds a long-press (hold) gesture with press feedback and a matching accessibility action. */
fun Modifier.holdable(label: String, enabled: Boolean = true, onHold: () -> Unit): Modifier = composed {
    // When disabled, this returns a bare Modifier, so there is no gesture, no scale and no
    // accessibility action.
    if (!enabled) return@composed Modifier
    val feedback = LocalHapticFeedback.current
    // pointerInput(Unit) is never restarted, so reading through rememberUpdatedState lets the
    // gesture call the latest onHold instead of the first one captured.
    val currentOnHold by rememberUpdatedState(onHold)
    val pressed = remember { mutableStateOf(false) }
    // Scale goes to 0.97 while pressed and back to 1 on release, animated with the theme's
    // pressScale spec.
    val scale = animateFloatAsState(if (pressed.value) 0.97f else 1f, DsAnimations.pressScale, label = "holdScale")
    Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }
        .pointerInput(Unit) {
            // onLongPress plays LongPress haptics before the callback; this gesture has no tap
            // handler.
            detectTapGestures(
                onLongPress = {
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    currentOnHold()
                },
                onPress = {
                    // The pressed scale only shows once the touch outlasts the delay.
                    val released = withTimeoutOrNull(HOLD_FEEDBACK_DELAY_MS) { tryAwaitRelease() }
                    if (released == null) {
                        // Reaching here means the timeout elapsed first. For example, a 50 ms tap
                        // returns a non-null result and skips the scale, while a 300 ms hold gets
                        // null at 90 ms and shrinks.
                        pressed.value = true
                        // This waits for release or cancellation. The result is ignored because
                        // both cases must clear the pressed state.
                        tryAwaitRelease()
                        pressed.value = false
                    }
                },
            )
        }
        .semantics {
            // Exposes the hold as an accessibility long-click action.
            onLongClick(label = label) { currentOnHold(); true }
        }
}

/** A clickable that also responds to long-press with haptic feedback. */
fun Modifier.clickableWithHold(holdLabel: String, onHold: () -> Unit, enabled: Boolean = true, role: Role? = null, interactionSource: MutableInteractionSource? = null, onClick: () -> Unit): Modifier = composed {
    // The haptic handle is read during composition, since the long-click lambda runs outside it.
    val feedback = LocalHapticFeedback.current
    val indication = LocalIndication.current
    // Click and long click share one combinedClickable, so the ripple comes from LocalIndication
    // and holdLabel becomes the accessibility long-click label.
    combinedClickable(
        interactionSource = interactionSource,
        indication = indication,
        enabled = enabled,
        role = role,
        onLongClickLabel = holdLabel,
        onLongClick = { feedback.performHapticFeedback(HapticFeedbackType.LongPress); onHold() },
        onClick = onClick,
    )
}

/** A bottom sheet listing the hold actions, with an optional text preview. */
@Composable
fun HoldMenu(onDismiss: () -> Unit, actions: List<HoldAction>, clipLabel: String? = null, technicalValues: Boolean = false) {
    val c = DsTheme.colors
    DsBottomSheet(null, onDismiss, Modifier.testTag(HOLD_MENU_TAG)) {
        // The preview appears only for a non-blank clipLabel. It switches to monospace when
        // technicalValues is set and is cut to three lines with an ellipsis.
        if (!clipLabel.isNullOrBlank()) Text(
            clipLabel,
            Modifier.fillMaxWidth().clip(DsShapes.block).background(c.bgModulePlatform).padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
            color = c.labelSecondary,
            style = if (technicalValues) DsType.small13.copy(fontFamily = FontFamily.Monospace) else DsType.small13,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Column {
            // Each row dismisses the sheet before invoking its action, so an action that opens
            // another surface does so after the menu has been told to close.
            actions.forEach { action ->
                HoldMenuRow(action) { onDismiss(); action.onClick.invoke() }
            }
        }
    }
}

@Composable
private fun HoldMenuRow(action: HoldAction, onClick: () -> Unit) {
    val c = DsTheme.colors
    // Danger actions use the error colour for the label, and the icon follows the same rule.
    val color = if (action.danger) c.error else c.labelPrimary
    Row(
        Modifier.fillMaxWidth().heightIn(min = DsSpacing.touchTarget).clip(DsShapes.row).clickable(role = Role.Button, onClick = onClick).padding(horizontal = DsSpacing.small, vertical = DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text beside it already describes
        // the action.
        Icon(action.icon, contentDescription = null, tint = if (action.danger) c.error else c.labelSecondary, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(DsSpacing.medium))
        // The weighted column takes the width left after the icon and spacer, and the optional
        // detail line sits under the label.
        Column(Modifier.weight(1f)) {
            Text(action.label, style = DsType.std14, color = color)
            action.detail?.let { Text(it, style = DsType.caption11, color = c.labelTertiary) }
        }
    }
}

/**
 * Returns a function that copies text to the clipboard.
 *
 * - SUCCESS -> `DsHaptics.confirm()`; on Android 12 and lower a "copied" toast is shown as well.
 * - FAILURE -> `DsHaptics.reject()` plus a toast carrying the error.
 */
@Composable
fun rememberCopier(): (String) -> Unit {
    // Clipboard, haptics, context and strings are all captured here because the returned lambda
    // runs outside composition, where these composable lookups are unavailable.
    val clipboard = LocalClipboardManager.current
    val haptics = rememberDsHaptics()
    val context = LocalContext.current
    val copiedMessage = stringResource(R.string.common_copied)
    val errorMessage = stringResource(R.string.common_error)
    return { text ->
        val ok = runCatching { clipboard.setText(AnnotatedString(text)) }.isSuccess
        if (ok) haptics.confirm() else haptics.reject()
        // A failure always shows the error toast, but a success toasts only below API 33. For
        // example, a successful copy on API 31 gets haptics plus a "copied" toast, while on API 34
        // it gets haptics alone.
        if (!ok || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) android.widget.Toast.makeText(context, if (ok) copiedMessage else errorMessage, android.widget.Toast.LENGTH_SHORT).show()
    }
}

/** Dialog showing the text as selectable, with Close and Copy all buttons. */
@Composable
fun SelectTextDialog(text: String, onDismiss: () -> Unit) {
    val c = DsTheme.colors
    val copy = rememberCopier()
    DsDialog(stringResource(R.string.hold_select_text), onDismiss) {
        // The selectable text scrolls once it exceeds 420 dp, so long text does not push the
        // buttons off the dialog.
        SelectionContainer(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            Text(text, color = c.labelPrimary, style = DsType.bubbleText)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            DsButton(stringResource(R.string.common_close), onDismiss, variant = DsButtonVariant.Ghost)
            Spacer(Modifier.width(DsSpacing.small))
            // The text is copied first and then the dialog closes, so the copy feedback fires
            // before the dialog is dismissed.
            DsButton(stringResource(R.string.hold_copy_all), onClick = { copy(text); onDismiss() }, variant = DsButtonVariant.Info)
        }
    }
}
