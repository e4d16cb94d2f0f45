package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.dto.ContentBlock

/**
 * A user prompt. [isInjectedContext] marks a message placed as context rather than typed as a
 * prompt; [sourceKind] names where the message came from ([REWIND_SOURCE_KIND] for a rewind).
 */
data class UserMessageNode(
    override val seq: Long,
    val blocks: List<ContentBlock>,
    val previewText: String,
    val isInjectedContext: Boolean,
    val sourceKind: String?,
) : ChatNode
