/*
 * Shows one pending tool approval and sends the user's answer through SessionStore.answerApproval
 * in the caller's coroutine scope. A local sending flag, keyed to the request's rpcId, disables
 * both buttons from the tap until refusalOf reports a refusal or a send failure. After a
 * successful answer the flag stays set. The reason text is chosen for the first locale of the
 * current configuration.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ApprovalOutcome
import com.cynoren.dshmobile.data.PendingApproval
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.answerApproval
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A tool call waiting for the user's approval: the tool, why it asks (in the device's language when
 * the host gave one), and Reject / Allow once. While an answer is on its way both buttons are off;
 * a refused or unsent answer turns them on again and goes to [onError] as [refused] or [unsent].
 */
@Composable
fun ApprovalCard(
    state: PendingApproval,
    scope: CoroutineScope,
    refused: String,
    unsent: String,
    store: SessionStore,
    onError: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DsTheme.colors
    // Keyed on rpcId, so a different pending request starts with the buttons enabled, while
    // recompositions of the same request keep the flag.
    var sending by remember(state.rpcId) { mutableStateOf(false) }
    // The first configured locale as a BCP 47 tag, such as "de-DE", passed to reasonFor.
    val language = LocalConfiguration.current.locales[0].toLanguageTag()
    fun answer(outcome: String) {
        // The flag is set before the launch, so the buttons are off for the whole round trip and
        // not only once the coroutine starts.
        sending = true
        scope.launch {
            // Only a non-null result from refusalOf, the refused or unsent text, re-enables the
            // buttons and goes to onError; after a successful answer the buttons stay off.
            refusalOf(refused, unsent, store.answerApproval(state, outcome))?.let { refusal ->
                sending = false
                onError(refusal)
            }
        }
    }
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
        shape = DsShapes.approvalCard,
        color = colors.composerCard,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, colors.borderL2),
    ) {
        Column(
            Modifier.padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
        ) {
            Text(stringResource(R.string.approval_title), color = colors.labelTertiary, style = DsType.caption11)
            Text(state.request.toolName.technicalDisplay(), color = colors.labelPrimary, style = DsType.std14Strong)
            // The reason block, label included, is left out when the host gives no reason for this
            // language or only whitespace.
            state.request.reasonFor(language)?.takeIf { it.isNotBlank() }?.let { reason ->
                Text(stringResource(R.string.approval_reason), color = colors.labelTertiary, style = DsType.caption11)
                Text(reason, color = colors.labelSecondary, style = DsType.small13)
            }
            // The buttons are packed to the end of the row with small gaps, with Reject first and
            // Allow once last as the primary action.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(DsSpacing.small, androidx.compose.ui.Alignment.End),
            ) {
                DsButton(
                    stringResource(R.string.approval_reject),
                    { answer(ApprovalOutcome.REJECTED) },
                    enabled = !sending,
                    variant = DsButtonVariant.Ghost,
                )
                DsButton(
                    stringResource(R.string.approval_allow_once),
                    { answer(ApprovalOutcome.ALLOWED_ONCE) },
                    enabled = !sending,
                    variant = DsButtonVariant.Primary,
                )
            }
        }
    }
}
