/*
 * Choices of the send hold menu, which SendTargetMenu reports back through onAction.
 */
package com.cynoren.dshmobile.ui.screens.main

/** A row of the menu that holding Send opens. */
enum class SendMenuAction {
    /** Send into the running turn (steer). */
    SEND_DESKTOP_ONLY,

    /** Send after the running turn (queue). */
    SEND_AND_MOBILE_COPY,

    /**
     * Reported when the menu closes without a choice.
     */
    DISMISS,
}
