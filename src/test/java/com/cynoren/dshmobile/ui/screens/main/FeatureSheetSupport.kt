/*
 * Extension helpers on DrawerFixture wait, find, tap and type without relying on the driver
 * idling. A failing idle is swallowed by runCatching and the next check still runs. Nodes are
 * matched by part of their text or content description.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/*
 * Helpers for the automation and plugin sheets: their progress bar runs while a call is out, so the
 * driver cannot idle then; these wait past it.
 */

/** Lets the app and the stand-in work until [check] holds, through progress animations. */
internal fun DrawerFixture.settle(what: String, check: () -> Boolean) {
    // 400 tries of 20 ms give about eight seconds.
    repeat(400) {
        runCatching { driver.idle() }
        if (check()) return
        Thread.sleep(20)
    }
    error("timed out waiting for $what; texts on screen: ${driver.texts()}")
}

/** Whether some text on screen holds [part] (technical names come wrapped in direction marks). */
internal fun DrawerFixture.showsPart(part: String) = driver.texts().any { part in it }

/**
 * This is true when any text or any content description contains part. A node lacking a property
 * counts as having none.
 */
private fun SemanticsNode.says(part: String) =
    config.getOrNull(SemanticsProperties.Text).orEmpty().any { part in it.text } ||
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { part in it }

/** The last clickable node saying [part] (the topmost sheet or dialog is composed last). */
internal fun DrawerFixture.lastClickable(part: String): SemanticsNode {
    // A button shows, or is enabled, once the call before it has answered.
    fun find() = driver.nodes().lastOrNull { SemanticsActions.OnClick in it.config && it.says(part) && SemanticsProperties.Disabled !in it.config }
    // After the wait, find runs again and the node returned is the fresh one.
    settle("a clickable \"$part\"") { find() != null }
    return find()!!
}

/** The first clickable node saying [part] after the node showing [anchor]. */
internal fun DrawerFixture.clickableAfter(anchor: String, part: String): SemanticsNode {
    val nodes = driver.nodes()
    // The search starts at the anchor's index. If no node says anchor, indexOfFirst gives -1 and
    // drop throws. first throws when no clickable match follows.
    return nodes.drop(nodes.indexOfFirst { it.says(anchor) }).first { SemanticsActions.OnClick in it.config && it.says(part) }
}

/** Taps [node] and lets the app answer. */
internal fun DrawerFixture.tap(node: SemanticsNode) {
    // This calls the click action directly rather than through a gesture, and throws if the action
    // is null.
    checkNotNull(node.config[SemanticsActions.OnClick].action)()
    runCatching { driver.idle() }
}

/** Types [text] into the last text field labelled [label]. */
internal fun DrawerFixture.typeInto(label: String, text: String) {
    val field = driver.nodes().last { SemanticsActions.SetText in it.config && it.says(label) }
    // SetText replaces the field's whole content with text.
    checkNotNull(field.config[SemanticsActions.SetText].action)(androidx.compose.ui.text.AnnotatedString(text))
    runCatching { driver.idle() }
}
