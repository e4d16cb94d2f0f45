/*
 * Filters all nodes down to those whose ptcParentCallId equals callId and shows them in list
 * order, indented 8 dp. Nothing at all is emitted when none match. The filter runs over the whole
 * node list on every recomposition.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.core.session.OtherNode

/**
 * The events recorded under the tool call [callId] while it ran (those naming it as their
 * `callId` or `parentCallId`), each as a disclosure of its data labelled with its event type.
 */
@Composable
fun PtcChildren(callId: String, allNodes: List<OtherNode>) {
    val children = allNodes.filter { ptcParentCallId(it) == callId }
    if (children.isEmpty()) return
    Column(Modifier.padding(start = 8.dp)) {
        children.forEach { child -> JsonDisclosure(label = child.type, value = child.data) }
    }
}
