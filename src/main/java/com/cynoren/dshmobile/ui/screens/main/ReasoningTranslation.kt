/*
 * Shows a block of reasoning text and, when the server's translation limits allow it, a button
 * that translates that text and switches between the original and the translation. The public
 * composable wraps the stateful one in a key, so every remembered translation value starts fresh
 * for a new scope or text. The stateful part loads the limits once per api. The first click splits
 * the text into fragments, translates each one through the api in order, joins the results and
 * shows them. Later clicks only toggle the view.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.core.wire.translateReasoning
import com.cynoren.dshmobile.core.wire.translationFragments
import com.cynoren.dshmobile.core.wire.translationLimits
import com.cynoren.dshmobile.ui.media.LocalAttachmentScope
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ReasoningContent(text: String, isStreaming: Boolean) {
    // Keyed so that translation state resets when the attachment scope or the text changes
    androidx.compose.runtime.key(LocalAttachmentScope.current, text) {
        ReasoningContentState(text, isStreaming)
    }
}

@Composable
private fun ReasoningContentState(text: String, isStreaming: Boolean) {
    val store = rememberSessionStore()
    val attachmentScope = LocalAttachmentScope.current
    // The api is null when the scope gives no host api, and then the translate button is never
    // shown.
    val api = remember(attachmentScope) { store.apiForHost(attachmentScope?.first) }
    val scope = rememberCoroutineScope()
    val languageTag = LocalConfiguration.current.locales[0].toLanguageTag()
    // Keyed only on the attachment scope, so changing the text does not trigger another limits
    // request.
    val limits = remember(attachmentScope) { androidx.compose.runtime.mutableStateOf<com.cynoren.dshmobile.core.wire.TranslationLimits?>(null) }
    val translated = remember(attachmentScope, text) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val showTranslation = remember(attachmentScope, text) { androidx.compose.runtime.mutableStateOf(false) }
    val isTranslating = remember(attachmentScope, text) { androidx.compose.runtime.mutableStateOf(false) }
    val translationFailed = remember(attachmentScope, text) { androidx.compose.runtime.mutableStateOf(false) }

    // Runs again whenever the api changes. A non-Ok result or any other exception leaves the
    // limits null, which hides the button.
    LaunchedEffect(api) {
        limits.value = try {
            (api?.translationLimits() as? RpcResult.Ok)?.value
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SelectionContainer {
            Text(
                text = (if (showTranslation.value) translated.value ?: text else text).trimEnd(),
                style = DsType.small13,
                color = DsTheme.colors.labelTertiary,
                softWrap = true,
            )
        }

        val reasoningLimits = limits.value
        // The button appears only when all of these hold: streaming has finished, an api and a
        // scope exist, the limits have loaded, the limit is at least 2 characters, the preferred
        // provider is among the available ones, and the text is not just whitespace.
        if (!isStreaming && api != null && attachmentScope != null && reasoningLimits != null &&
            reasoningLimits.maxTextChars >= 2 &&
            reasoningLimits.preferences.provider in reasoningLimits.availableProviders &&
            text.isNotBlank()
        ) {
            TextButton(
                onClick = {
                    if (translated.value != null) {
                        showTranslation.value = !showTranslation.value
                    } else {
                        scope.launch {
                            isTranslating.value = true
                            translationFailed.value = false
                            try {
                                // A target language of "auto" resolves to the device's first
                                // locale. For example, with an en-US device the language becomes
                                // "en-US".
                                val language = reasoningLimits.preferences.targetLanguage
                                    .takeUnless { it == "auto" }
                                    ?: languageTag
                                // Fragments are translated one after another. If any request
                                // throws, nothing is assigned and translated stays null, so the
                                // next click retries the whole text.
                                translated.value = translationFragments(text, reasoningLimits.maxTextChars)
                                    .map { fragment ->
                                        featureValue(api.translateReasoning(
                                            attachmentScope.second,
                                            fragment,
                                            language,
                                            reasoningLimits.preferences.provider,
                                        ))
                                    }
                                    .joinToString("")
                                showTranslation.value = true
                            } catch (error: CancellationException) {
                                // Cancellation is rethrown so that leaving composition is not
                                // reported as a translation error.
                                throw error
                            } catch (_: Exception) {
                                translationFailed.value = true
                            } finally {
                                // Runs on success, failure and cancellation, so the button is
                                // always enabled again.
                                isTranslating.value = false
                            }
                        }
                    }
                },
                enabled = !isTranslating.value,
            ) {
                Text(
                    when {
                        // The loading label takes priority over the original/translate labels
                        // while a request is running.
                        isTranslating.value -> stringResource(R.string.common_loading)
                        showTranslation.value -> stringResource(R.string.alpha2_original)
                        else -> stringResource(R.string.alpha2_translate, reasoningLimits.preferences.provider)
                    },
                )
            }
            // The error stays visible until the next attempt clears it when it starts.
            if (translationFailed.value) {
                Text(
                    text = stringResource(R.string.common_error),
                    color = DsTheme.colors.error,
                )
            }
        }
    }
}
