/*
 * Draws the drawer's search input: a single-line text field bound two-way to the shared query
 * state, with a caption beneath it in one case. Each edit is written straight into query, so
 * whoever holds that state sees the new text on the next recomposition. The caption appears only
 * when content search is reported unavailable and the query contains non-whitespace text.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

internal class ChatListDrawerSearchField(
    private val colors: DsColors,
    private val query: MutableState<String>,
    private val contentSearchAvailable: State<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            Modifier.padding(top = DsSpacing.small),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val s = query.value
            TextField(
                value = s,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.chatlist_search_hint)) },
                singleLine = true,
                colors = dialogTextFieldColors(),
            )

            // Hint shown when the query is non-empty but content search is unavailable.
            if (!contentSearchAvailable.value && query.value.isNotBlank()) {
                // A query of only spaces, such as "  ", counts as blank and shows no caption, even
                // when content search is off.
                val hint = stringResource(R.string.chatlist_search_content_off)
                Text(
                    hint,
                    modifier = Modifier.padding(top = DsSpacing.tiny),
                    color = colors.labelCaption,
                    style = DsType.caption11,
                )
            }
        }
    }
}
