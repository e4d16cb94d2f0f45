package com.cynoren.dshmobile.ui.screens.main

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.cynoren.dshmobile.stubs.StubSession
import com.cynoren.dshmobile.stubs.obj
import androidx.activity.compose.setContent
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Opens [session] in the store and puts the chat screen on screen; waits for its conversation to load. */
internal fun DrawerFixture.launchChat(session: StubSession): ComposeDriver {
    // Waits for the conversation, models and presets before composing, then for the conversation
    // to hold nodes.
    runBlocking { store.openSession(session.id) }
    waitUntilLoaded()
    driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatScreen({}, {}, false) } }
    waitUntil("the session's conversation") { store.conversation.value?.nodes?.isNotEmpty() == true }
    return driver
}

/** Takes the chat screen off (so no frame of it is pending) and closes the fixture. */
internal fun DrawerFixture.closeChat() {
    // Reading driver fails when no screen was launched, and then only the fixture is closed.
    // Otherwise empty content removes the chat screen, and idle lets that frame run.
    runCatching { driver }.getOrNull()?.let { d ->
        (d.activity as androidx.activity.ComponentActivity).setContent {}
        d.idle()
    }
    close()
}

/** Taps [node] and lets the screen settle, however many frames its animations take. */
internal fun DrawerFixture.tapAndSettle(node: SemanticsNode) {
    checkNotNull(node.config[SemanticsActions.OnClick].action)()
    // idle may fail while animations keep producing frames. Up to ten tries swallow that, and the
    // last call lets its failure through.
    repeat(10) { if (runCatching { driver.idle() }.isSuccess) return }
    driver.idle()
}

/** The composer's text field. */
internal fun DrawerFixture.composerField(): SemanticsNode {
    // The field takes no text while a prompt is on its way.
    waitUntil("the composer to take text") { driver.nodes().any { SemanticsActions.SetText in it.config } }
    // Takes the last node that accepts text, the one on top.
    return driver.nodes().last { SemanticsActions.SetText in it.config }
}

/**
 * Matches a substring of any shown text, not the whole text.
 */
internal fun DrawerFixture.shows(part: String) = driver.texts().any { part in it }

/** Types [text] into the composer and taps Send. */
internal fun DrawerFixture.sendPrompt(text: String) {
    driver.type(composerField(), text)
    driver.click(driver.byDescription("Send"))
}

/** Starts a turn of [session] on the stand-in's side, as another client would. */
internal fun DrawerFixture.promptOnHost(session: StubSession, text: String) {
    harness.state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to text)))
}

/** Answers the picker the app started last with [uris], as the system picker would. */
internal fun DrawerFixture.pickResult(vararg uris: Uri) {
    // Reads the intent the app started for a result, and fails if there was none.
    val shadow = shadowOf(driver.activity)
    val started = checkNotNull(shadow.nextStartedActivityForResult) { "no picker was started" }
    val data = Intent().apply {
        // The first URI is the intent's data and also starts the clip data, which the other URIs
        // follow. With no URIs, first() throws.
        data = uris.first()
        clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }
    // RESULT_OK hands the picked URIs to the app's result callback, and idle lets the app act on
    // them.
    shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    driver.idle()
}

/** Whether [session]'s log on the stand-in holds an event of [type] mentioning [part]. */
internal fun DrawerFixture.logged(session: StubSession, type: String, part: String): Boolean = harness.state.locked {
    // Matches the event's type exactly, and part anywhere in the event's JSON text.
    session.events.any { event -> (event["type"] as? kotlinx.serialization.json.JsonPrimitive)?.content == type && part in event.toString() }
}

/**
 * Searches the node's own texts and those of all its descendants, so a row matches by any text
 * inside it.
 */
private fun SemanticsNode.holds(text: String): Boolean =
    config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.any { text in it.text } || children.any { it.holds(text) }

/** Long-presses the holdable row that shows [text]. */
internal fun DrawerFixture.holdRow(text: String) = hold(driver.nodes().last { SemanticsActions.OnLongClick in it.config && it.holds(text) })
