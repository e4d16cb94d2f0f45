/*
 * Shows one padded, tertiary-colored text line, taken from the chatlist_search_empty resource, as
 * an item inside a lazy list in the chat list drawer.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

internal class ChatListDrawerEmptySearchItem(
    private val colors: DsColors,
) {
    /**
     * Declared on LazyItemScope, so it can only be called from within a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            stringResource(R.string.chatlist_search_empty),
            Modifier.padding(vertical = DsSpacing.small),
            color = colors.labelTertiary,
            style = DsType.std14,
        )
    }
}
