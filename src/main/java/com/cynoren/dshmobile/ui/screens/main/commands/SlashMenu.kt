/*
 * Merges the host's commands and skills into one list of `SlashRow`s, filters and ranks them
 * against the typed query, and draws them inside a height-capped, scrolling surface. The rows are
 * recomputed on every recomposition from the lists passed in, so they follow the draft as it
 * changes. Tapping a row hands that row to the caller, and the menu keeps no state of its own.
 */
package com.cynoren.dshmobile.ui.screens.main.commands

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.SkillEntry
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The commands and skills whose name matches the typed [query] (names starting with it first, then
 * names containing it), as rows above the composer; tapping one reports it through [onPick].
 */
@Composable
internal fun SlashMenu(
    query: SlashQuery,
    commands: List<CommandDescriptor>,
    skills: List<SkillEntry>,
    onPick: (SlashRow) -> Unit,
) {
    val colors = DsTheme.colors
    // Both the needle and each name are lower-cased, so matching ignores case. An empty query is
    // contained in every name, so a bare "/" lists everything.
    val needle = query.query.lowercase()
    // Commands are concatenated before skills, and `sortedBy` is stable, so within each rank the
    // original order is kept with commands ahead of skills. For query "re", "rewind" ranks 0 and
    // "compress" ranks 1, because it only contains "re".
    val rows = (commands.map { SlashRow.Command(it) } + skills.map { SlashRow.Skill(it) })
        .filter { needle in it.name.lowercase() }
        .sortedBy { if (it.name.lowercase().startsWith(needle)) 0 else 1 }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = DsSpacing.medium),
        shape = DsShapes.menu,
        color = colors.bgLayer2,
    ) {
        // The column is capped at 240 dp and scrolls, so a long match list does not push the
        // composer off screen.
        Column(
            modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // The empty-state text sits inside the same surface; when there are no rows, the
            // `forEach` below draws nothing.
            if (rows.isEmpty()) {
                Text(
                    stringResource(R.string.command_popup_no_matches),
                    modifier = Modifier.padding(DsSpacing.medium),
                    style = DsType.small13,
                    color = colors.labelTertiary,
                )
            }
            // Each row is at least a touch target tall. `clickable` comes before `padding`, so the
            // padded area responds to taps too.
            rows.forEach { row ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = DsSpacing.touchTarget)
                        .clickable(role = Role.Button) { onPick(row) }
                        .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
                ) {
                    Text("/${row.name}", style = DsType.std14, color = colors.labelPrimary)
                    // The description is shown only when it is not blank, and it is cut to one
                    // line with an ellipsis.
                    if (row.description.isNotBlank()) {
                        Text(row.description, style = DsType.caption11, color = colors.labelTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
