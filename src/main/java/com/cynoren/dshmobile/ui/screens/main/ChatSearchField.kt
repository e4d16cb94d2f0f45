/*
 * Draws a controlled single-line search field whose clear button sends an empty query through the
 * same callback as typing.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * Single-line search box used above the drawer's archived list and in the sheets: a search icon,
 * the query, and a clear button while the query is not empty. The caller owns the query.
 */
@Composable
internal fun ChatSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DsTheme.colors
    // The field shows only the query passed in, so each keystroke reaches onQueryChange and
    // appears once the caller stores it and recomposes.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = DsType.std14,
        placeholder = { Text(stringResource(R.string.chatlist_search_hint), style = DsType.std14) },
        leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = c.labelTertiary) },
        trailingIcon = if (query.isEmpty()) null else {
            {
                // The clear button exists only while the query is non-empty, because trailingIcon
                // is null otherwise; clearing goes through onQueryChange like any edit, so the
                // caller's filter resets the same way.
                IconButton(onClick = { onQueryChange("") }) {
                    // Unlike the decorative search icon, the clear icon carries a content
                    // description because it is the button's only label.
                    Icon(Icons.Filled.Close, stringResource(R.string.ux_b_clear_search), Modifier.size(18.dp), tint = c.labelTertiary)
                }
            }
        },
        colors = dialogTextFieldColors(),
    )
}
