package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

/**
 * Item content for a lazy list whose entries pair a session row with its nesting depth.
 */
class SessionItemContent11(
    private val items: List<Pair<SessionRow, Int>>,
    private val store: SessionStore,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
    private val childrenByParent: Map<String, List<SessionRow>>,
    private val openPath: Set<String>,
    private val currentSessionIdDelegate: State<String?>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val pinnedIdsDelegate: State<List<String>?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Unless the caller already reports it, ask the composer whether the item scope changed
        // and record that in the flags.
        if (changed and 0b0110 == 0) {
            dirty = changed or if (composer.changed(itemScope)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The whole item is skipped only when the flags report the arguments unchanged and the
        // composer permits skipping.
        if (dirty and 0b010010011 == 0b010010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return@invoke
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must lie within items, or this throws.
        val (row, depth) = items[index]
        composer.startReplaceGroup(-2024394430)
        val modifier = with(itemScope) { Modifier.animateItem() }
        sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        // A box aligned top-start that does not pass minimum constraints down to its content.
        val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val compositeKeyHash = composer.compoundKeyHash
        val localMap = composer.currentCompositionLocalMap
        val materialized = composer.materializeModifier(modifier)
        val factory = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // A new node is created on first insertion; otherwise the existing node is reused.
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        // The key hash is pushed to the node only on insertion or when it differs from the stored
        // one.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
        }
        updater.set(materialized, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        val isActive = row.sessionId == currentSessionIdDelegate.value
        // Zero when the row has no entry in the children map.
        val childCount = (childrenByParent[row.sessionId] ?: emptyList()).size
        val isExpanded = isExpanded(collapsed, openPath, row.sessionId)
        // The toggle callback is remembered per open path and row
        composer.startReplaceGroup(578875856)
        // openPath is compared by identity, so a new set with equal contents still rebuilds the
        // callback.
        val invalid = composer.changedInstance(openPath) or composer.changed(row)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = ToggleSessionExpanded11(
                row = row,
                collapsed = collapsed,
                openPath = openPath,
            )
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onToggleExpand = remembered as () -> Unit
        composer.endReplaceGroup()
        // isPinned is null, not false, when the pinned list itself is null.
        SessionRowItem(
            row = row,
            isActive = isActive,
            store = store,
            scope = scope,
            onClose = onClose,
            depth = depth,
            childCount = childCount,
            isExpanded = isExpanded,
            onToggleExpand = onToggleExpand,
            isPinned = pinnedIdsDelegate.value?.contains(row.sessionId),
        )
        // Closes, in reverse order, the markers and node opened above; the counts must match.
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
