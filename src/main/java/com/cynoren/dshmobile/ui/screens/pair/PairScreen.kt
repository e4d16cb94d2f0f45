/*
 * Lets the user pair with a relay by reading `PairViewModel` state and sending every edit and
 * action back to it. Pasting sends the clipboard text to `onScanned`, and the submit button calls
 * `submit`. The screen never calls `onPaired` directly; it waits for the view model to publish a
 * non-null `paired` value. The screen holds no state beyond what the view model exposes.
 */
package com.cynoren.dshmobile.ui.screens.pair

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.SectionHeader
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * Pairing with a relay: a pasted pairing link claims at once; otherwise the typed link, code and
 * device name are claimed on submit. [onPaired] runs once the host is saved and dialled.
 */
@Composable
fun PairScreen(
    onCancel: () -> Unit,
    onPaired: () -> Unit,
    viewModel: PairViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = DsTheme.colors
    val clipboard = LocalClipboardManager.current
    // Keying the effect on `state.paired` means it restarts only when that value changes, not on
    // every keystroke or busy flip. A change to null does nothing. The pairing is acknowledged to
    // the view model before the caller navigates away.
    LaunchedEffect(state.paired) {
        if (state.paired != null) {
            viewModel.acknowledgePaired()
            onPaired()
        }
    }
    // System back runs the same `onCancel` as the arrow button.
    BackHandler(onBack = onCancel)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(DsSpacing.comfortable),
        verticalArrangement = Arrangement.spacedBy(DsSpacing.medium),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), onCancel)
            Text(stringResource(R.string.pair_title), color = colors.labelPrimary, style = DsType.base16)
        }
        Text(stringResource(R.string.pair_subtitle), color = colors.labelSecondary, style = DsType.std14)
        // If the clipboard is empty or holds no text, `getText` yields null and the tap does
        // nothing. Otherwise the raw text goes to `onScanned` as it is. The button is disabled
        // while busy.
        DsButton(
            text = stringResource(R.string.connect_paste),
            onClick = { clipboard.getText()?.text?.let(viewModel::onScanned) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            variant = DsButtonVariant.Outline,
            icon = Icons.Outlined.ContentPaste,
        )
        SectionHeader(title = stringResource(R.string.pair_manual_title))
        // Only the URL field has a placeholder. Each field is bound to view-model state, so every
        // keystroke goes through its setter.
        PairField(state.url, viewModel::setUrl, R.string.pair_url_label, KeyboardType.Uri, R.string.pair_url_hint)
        PairField(state.code, viewModel::setCode, R.string.pair_code_label, KeyboardType.Number)
        PairField(state.deviceName, viewModel::setDeviceName, R.string.pair_name_label, KeyboardType.Text)
        // The key note appears only once a URL is typed and is chosen from `state.provenance()`.
        // With no `else` branch, a new provenance value needs its own string before this compiles.
        if (state.url.isNotBlank()) {
            val key = when (state.provenance()) {
                KeyProvenance.Plaintext -> R.string.pair_key_plaintext
                KeyProvenance.Verified -> R.string.pair_key_verified
                KeyProvenance.TrustedOnFirstUse -> R.string.pair_key_first_use
            }
            Text(stringResource(key), color = colors.labelTertiary, style = DsType.small13)
        }
        state.failure?.let {
            Text(stringResource(it.messageRes()), color = colors.warnLabel, style = DsType.small13)
        }
        // While busy, the label changes and the button is disabled, which stops a second submit
        // during a claim in progress.
        DsButton(
            text = stringResource(if (state.busy) R.string.pair_working else R.string.pair_submit),
            onClick = viewModel::submit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            variant = DsButtonVariant.Info,
        )
    }
}

/**
 * A single-line field with autocorrect off and a keyboard type chosen per field. The placeholder
 * slot is built only when an id is given; otherwise null is passed and no placeholder is shown.
 */
@Composable
private fun PairField(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes label: Int,
    keyboardType: KeyboardType,
    @StringRes placeholder: Int? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = placeholder?.let { { Text(stringResource(it)) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, autoCorrectEnabled = false),
    )
}
