package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.REWIND_SOURCE_KIND
import com.cynoren.dshmobile.core.session.UserMessageNode

/** Whether [node] is the message a rewind left in the log, drawn as a "rewound here" divider. */
internal fun isRewindMarker(node: UserMessageNode): Boolean = node.sourceKind == REWIND_SOURCE_KIND
