/*
 * Lays out the expanded body of a tool call in the chat. Images pulled from the paired result come
 * first, then the raw result content and its meta as JSON disclosures. Last come the nested
 * children tied to the call id. With no result paired, only the children can appear.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.OtherNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.ui.components.AttachmentImage

/**
 * Holds the call, its result if one has arrived, and the chat context; it keeps no state of its
 * own.
 */
internal class ToolCallDetails(
    private val result: ToolResultNode?,
    private val node: ToolCallNode,
    private val context: ChatNodeContext,
) {

    /**
     * Declared on AnimatedVisibilityScope, so callers can reach it only from inside an
     * AnimatedVisibility content lambda.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
        ) {
            // Keyed on the result content, so the images are extracted again only when that
            // content changes, not on every recomposition.
            val images = remember(result?.content) { toolResultImages(result?.content) }
            for (image in images) {
                AttachmentImage(
                    attachmentId = image.attachmentId,
                    wantedWidth = image.width,
                    wantedHeight = image.height,
                    description = image.name,
                )
            }

            // Content and meta are checked separately, so either disclosure can appear without the
            // other.
            result?.content?.let { content ->
                JsonDisclosure(
                    label = stringResource(R.string.chat_output_placeholder),
                    value = content
                )
            }

            // Meta gets its own disclosure, labelled with the tool name rather than a fixed
            // string.
            result?.meta?.let { meta ->
                JsonDisclosure(
                    label = node.name,
                    value = meta
                )
            }

            // Only OtherNode entries reach PtcChildren, and that filter runs on every
            // recomposition of this column.
            PtcChildren(
                callId = node.callId,
                allNodes = context.nodes.filterIsInstance<OtherNode>()
            )
        }
    }
}
