/*
 * Renders a bottom sheet for picking the session's model and, for the picked model, its reasoning
 * effort. ModelsSheet shows a loading text while models is null. Otherwise it filters each group's
 * models through modelSearchMatches using a query held in local state, and renders one ModelRow
 * per match under its group's name. Rows report taps through two callbacks, which ModelsSheet
 * turns into store.selectModel calls. A row counts as selected when its group id and model id
 * equal the provider and model in models.current.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ModelCatalogModel
import com.cynoren.dshmobile.core.wire.dto.SessionModelsValue
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.selectModel
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import java.util.Locale

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Models ───────────────────────────────────────────────────────────────────

@Composable
internal fun ModelsSheet(
    models: SessionModelsValue?,
    store: SessionStore,
    onDismiss: () -> Unit,
) {
    // Tied to this composition, so launched selection jobs get this scope's lifetime unless they
    // shield themselves.
    val scope = rememberCoroutineScope()
    val c = DsTheme.colors
    // Held only while the sheet is composed. It starts empty, and an empty query matches every
    // model because splitting it yields a single empty term.
    var query by remember { mutableStateOf("") }
    DsBottomSheet(title = stringResource(R.string.models_title), onDismiss = onDismiss) {
        if (models == null) {
            Text(
                stringResource(R.string.common_loading),
                color = c.labelTertiary,
                style = DsType.std14,
            )
            // Ends the sheet content early, so no search field, list or failure texts appear while
            // loading.
            return@DsBottomSheet
        }
        // Total across all groups. For example, groups of 3 and 2 models give 5, so the search
        // field is shown.
        val modelCount = models.groups.sumOf { group -> group.models.size }
        if (modelCount > 4) {
            ChatSearchField(query = query, onQueryChange = { query = it })
        }
        // Builds the same searchable text as the list below, so the empty message agrees with what
        // the list actually renders.
        val matchingModelCount = models.groups.sumOf { group ->
            group.models.count { m ->
                modelSearchMatches(
                    query,
                    "${group.id} ${group.name} ${m.id} ${m.name}",
                )
            }
        }
        // Only the message is added here. The list column and the per-group failure texts below
        // still render.
        if (matchingModelCount == 0) {
            Text(
                stringResource(R.string.ux_b_no_models),
                color = c.labelSecondary,
                style = DsType.small13,
            )
        }
        val current = models.current
        // Bare `routable` flag from the session's model state.
        if (!models.routable) {
            Text(
                stringResource(R.string.models_unroutable),
                color = c.warnText,
                style = DsType.small13,
            )
        }
        // The list is capped at 420dp and scrolls beyond that.
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
        ) {
            // Each group is filtered again rather than reusing the count above, because the list
            // needs the matching models themselves.
            models.groups.forEach { group ->
                val matchingModels = group.models.filter { m ->
                    modelSearchMatches(query, "${group.id} ${group.name} ${m.id} ${m.name}")
                }
                // Skips the whole group, including its header, when none of its models match.
                if (matchingModels.isEmpty()) return@forEach
                Text(
                    group.name,
                    color = c.labelTertiary,
                    style = DsType.xsmall12,
                    modifier = Modifier.padding(
                        start = DsSpacing.small,
                        top = DsSpacing.small,
                        bottom = DsSpacing.tiny,
                    ),
                )
                matchingModels.forEach { m ->
                    val selected = current.provider == group.id && current.model == m.id
                    // The effort is passed only to the selected row so that other rows never show
                    // it. Selection calls start in the composition's coroutine scope and, once
                    // sent, finish even when the sheet leaves composition.
                    ModelRow(
                        model = m,
                        selected = selected,
                        selectedEffort = if (selected) current.reasoningEffort else null,
                        onSelect = { scope.launch { withContext(NonCancellable) { store.selectModel(group.id, m.id) } } },
                        onSelectEffort = { effort ->
                            scope.launch { withContext(NonCancellable) { store.selectModel(group.id, m.id, effort) } }
                        },
                    )
                }
            }
            // Per-group catalog load errors.
            models.failures.forEach { f ->
                Text(
                    stringResource(R.string.err_model_unavailable, f.name + ": " + f.message),
                    color = c.warnText,
                    style = DsType.caption11,
                    modifier = Modifier.padding(horizontal = DsSpacing.small, vertical = DsSpacing.tiny),
                )
            }
        }
    }
}

/**
 * Treats the query as whitespace-separated terms and requires every term to appear in the text as
 * an in-order subsequence, ignoring case. The characters need not be adjacent. For example, query
 * "gp 4o" against "gpt-4o": "gp" finds g then p, and "4o" finds 4 then o, so the result is true.
 * Each term scans from the start of the text independently, so terms may match overlapping
 * characters.
 */
fun modelSearchMatches(query: String, text: String): Boolean {
    // Leading or trailing spaces produce empty terms, which match trivially and so never reject a
    // model.
    val terms = query.lowercase(Locale.ROOT).split(Regex("\\s+"))
    // Locale.ROOT keeps lowercasing independent of the device language, so the same query matches
    // the same models everywhere.
    val compact = text.lowercase(Locale.ROOT)
    return terms.all { term ->
        var index = 0
        var matched = 0
        // Greedy scan: the text index advances on every step, but the term index advances only on
        // an equal character. The loop stops once the term is consumed or the text runs out.
        while (matched < term.length && index < compact.length) {
            if (compact[index] == term[matched]) matched += 1
            index += 1
        }
        // True only if every character of the term was found in order. For example, "og" against
        // "go" finds o but no g after it, so it fails.
        matched == term.length
    }
}

/**
 * One selectable model row. When [selected] and the model has reasoning
 * efforts, the row grows an inline segmented effort picker.
 */
@Composable
private fun ModelRow(
    model: ModelCatalogModel,
    selected: Boolean,
    selectedEffort: String?,
    onSelect: () -> Unit,
    onSelectEffort: (String) -> Unit,
) {
    val c = DsTheme.colors
    // Empty when the model has no reasoning info, which hides the effort picker below even for the
    // selected row.
    val efforts = model.reasoning?.efforts.orEmpty()
    // The selected row differs in background, border and title colour, and also gets a check icon.
    Surface(
        color = if (selected) c.accentTertiary else c.bgModulePlatform,
        shape = DsShapes.menu,
        border = if (selected) BorderStroke(1.dp, c.accent) else null,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column {
            // Only this inner row is the tap target, so taps on the effort picker below do not
            // re-trigger onSelect. Radio role lets accessibility services announce the rows as
            // one-of-many choices. The minimum height keeps short rows at touch-target size.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton)
                    .heightIn(min = DsSpacing.touchTarget)
                    .padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight makes the text column take the remaining width, keeping the check icon
                // pinned to the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        model.name,
                        color = if (selected) c.accent else c.labelPrimary,
                        style = DsType.std14Strong,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Description, bounded to 2 lines.
                    model.description?.takeIf { it.isNotBlank() }?.let { desc ->
                        Text(
                            desc,
                            color = c.labelTertiary,
                            style = DsType.caption11,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The spacer is added only together with the icon, so unselected rows use the full
                // width for text.
                if (selected) {
                    Spacer(Modifier.width(DsSpacing.small))
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = stringResource(R.string.models_current),
                        modifier = Modifier.size(16.dp),
                        tint = c.accent,
                    )
                }
            }
            // Per-model reasoning effort picker — only for the selected row.
            // Tapping a level selects this model *and* that effort in one call.
            if (selected && efforts.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .padding(
                            start = DsSpacing.medium,
                            end = DsSpacing.medium,
                            bottom = DsSpacing.medium,
                        ),
                    verticalArrangement = Arrangement.spacedBy(DsSpacing.xsmall),
                ) {
                    Text(
                        stringResource(R.string.models_reasoning_effort),
                        color = c.labelTertiary,
                        style = DsType.caption11,
                    )
                    // Segment values are effort ids, so onSelectEffort receives an id. The
                    // highlighted segment is the session's current effort, which may be null when
                    // none is set.
                    DsSegmented(
                        segments = efforts.map { DsSegment(value = it.id, label = it.name) },
                        selected = selectedEffort,
                        onSelect = onSelectEffort,
                    )
                }
            }
        }
    }
}
