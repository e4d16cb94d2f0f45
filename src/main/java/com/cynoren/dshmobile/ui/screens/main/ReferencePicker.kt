/*
 * Lets the user pick a workspace file or folder to reference after typing an @ token. The token
 * splits at its last slash into a folder and a name prefix. The folder is listed through the
 * active host's client, once per folder and draft key. The prefix filters the loaded entries
 * case-insensitively on each recomposition, with no new request. Picking a row inserts the
 * reference, with its workspace-relative path, into the draft through insertReference, then
 * dismisses the sheet.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlin.coroutines.cancellation.CancellationException

/**
 * The `@` picker for the token [query]: the entries of the folder its path names (relative to the
 * session's workspace) whose name starts with its last part. Picking one puts its reference in the
 * draft in place of the token.
 */
@Composable
internal fun ReferencePicker(
    query: AtQuery,
    composer: ComposerDraft,
    store: SessionStore,
    onDismiss: () -> Unit,
) {
    val colors = DsTheme.colors
    // Example: "src/ui/Ma" gives folder "src/ui" and prefix "Ma"; "Ma" alone gives folder "" and
    // prefix "Ma"; "src/" gives folder "src" and an empty prefix, which shows every entry.
    val folder = query.query.substringBeforeLast('/', "")
    val prefix = query.query.substringAfterLast('/')
    // null while loading; an empty list when the folder has nothing; failed when it could not be read.
    var rows by remember(folder) { mutableStateOf<List<ComposerReferenceUi>?>(null) }
    var failed by remember(folder) { mutableStateOf(false) }
    LaunchedEffect(folder, composer.key) {
        // A missing client yields null, like a thrown error, so both end in the failed message.
        // Cancellation is rethrown, so a changed folder or key stops the old request instead of
        // marking it failed.
        val listing = try {
            // An empty folder is sent as ".", so the workspace root is listed.
            store.apiForHost(store.activeHostKey)?.workspaceFileList(composer.key.sessionId, folder.ifEmpty { "." })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        when (listing) {
            is RpcResult.Ok -> rows = listing.value.entries.map { entry ->
                val target = if (folder.isEmpty()) entry.name else "$folder/${entry.name}"
                // Only the "directory" type maps to folder; every other entry type is treated as a
                // file.
                ComposerReferenceUi(entry.name, if (entry.type == "directory") "folder" else "file", target)
            }
            else -> failed = true
        }
    }
    // orEmpty gives an empty list while loading, so the messages below decide what is shown.
    val shown = rows.orEmpty().filter { it.label.startsWith(prefix, ignoreCase = true) }
    DsBottomSheet(title = stringResource(R.string.ux_b_select_reference), onDismiss = onDismiss) {
        // At most one message shows. Failure wins over loading, and the empty message covers both
        // a folder with no entries and a prefix that matches none.
        when {
            failed -> Text(stringResource(R.string.ux_b_reference_error), style = DsType.small13, color = colors.labelTertiary)
            rows == null -> Text(stringResource(R.string.common_loading), style = DsType.small13, color = colors.labelTertiary)
            shown.isEmpty() -> Text(stringResource(R.string.ux_b_no_references), style = DsType.small13, color = colors.labelTertiary)
        }
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
            shown.forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = DsSpacing.touchTarget)
                        .clickable(role = Role.Button) {
                            // The reference is inserted before the sheet is dismissed, so the
                            // draft already holds it when the sheet goes away.
                            composer.insertReference(query, row.kind, row.target)
                            onDismiss()
                        }
                        .padding(horizontal = DsSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(referenceKindIcon(row.kind), contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.labelSecondary)
                    Spacer(Modifier.width(DsSpacing.small))
                    Text(row.label.technicalDisplay(), style = DsType.std14, color = colors.labelPrimary)
                }
            }
        }
    }
}
