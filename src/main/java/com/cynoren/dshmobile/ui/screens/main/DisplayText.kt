package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.ContentBlock

/** The text of a user prompt as shown: its text blocks, one after another; empty for an image-only prompt. */
internal fun displayText(node: UserMessageNode): String =
    node.blocks.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }
