package com.cynoren.dshmobile.ui.media

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Whose attachments the content below shows: the host key and the session id. Null outside a
 * transcript, where attachment images cannot be fetched.
 */
val LocalAttachmentScope = staticCompositionLocalOf<Pair<String, String>?> { null }
