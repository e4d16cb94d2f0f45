/*
 * Renders a single caption-style line of text inside a lazy list item. The text comes from a
 * string resource, the style from the shared type scale, and only the color from the theme colors
 * passed in.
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

/**
 * One-line hint shown as an item in the search results list.
 */
@Composable
internal fun LazyItemScope.SearchRefineItem(colors: DsColors) {
    // Only vertical padding is added, so horizontal placement is left to the surrounding list
    // item.
    Text(
        stringResource(R.string.chatlist_search_refine),
        style = DsType.caption11,
        color = colors.labelCaption,
        modifier = Modifier.padding(vertical = DsSpacing.xsmall),
    )
}
