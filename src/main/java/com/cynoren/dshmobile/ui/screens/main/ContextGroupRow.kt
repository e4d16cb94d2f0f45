package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.DeveloperMessageNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.ui.components.DisclosureRow
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * A run of context nodes, collapsed under one "Context" row: messages placed as context and the
 * developer messages that changed the agent's tools or instructions.
 */
@Composable
fun ContextGroupRow(nodes: List<ChatNode>, context: ChatNodeContext) {
    var expanded by rememberSaveable(nodes.first().seq) { mutableStateOf(false) }
    val c = DsTheme.colors
    DisclosureRow(
        title = stringResource(R.string.chat_context_title),
        subtitle = nodes.size.toString(),
        icon = FeatherIcons.info,
        expanded = expanded,
        onClick = { expanded = !expanded },
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            nodes.forEach { node ->
                when (node) {
                    is UserMessageNode -> Text(node.previewText, color = c.labelSecondary, style = DsType.small13)
                    is DeveloperMessageNode -> {
                        val changes = node.addedTools.map { "+$it" } + node.removedTools.map { "−$it" }
                        if (changes.isNotEmpty()) {
                            Text(
                                stringResource(R.string.chat_context_tools) + ": " + changes.joinToString(", "),
                                color = c.labelSecondary,
                                style = DsType.small13,
                            )
                        }
                        JsonDisclosure(
                            label = node.sourceKind ?: stringResource(R.string.system_prompt),
                            value = node.data,
                        )
                    }
                }
            }
        }
    }
}
