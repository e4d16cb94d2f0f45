/*
 * Renders the archived block of the chat list as one collapsible disclosure row whose subtitle is
 * the number of archived sessions and whose body lists them from the store. Expansion lives in
 * remembered local state, so it starts collapsed whenever this item enters composition again.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DisclosureRow

import kotlinx.coroutines.CoroutineScope

internal class ChatListArchivedSection(
    private val archivedSessions: List<SessionRow>,
    private val store: SessionStore,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Archived — a single disclosure (collapsed by default)
        // over the archived list.
        val expanded = remember { mutableStateOf(false) }
        val title = stringResource(R.string.chatlist_archived)
        // The subtitle is the plain list size, so three archived rows show "3" and an empty list
        // still shows "0".
        val count = archivedSessions.size.toString()
        DisclosureRow(
            title = title,
            subtitle = count,
            expanded = expanded.value,
            onClick = { expanded.value = !expanded.value },
            // The archived list itself: searchable, newest first, each with its Restore action.
            content = { ArchivedSessions(store) },
        )
    }
}
