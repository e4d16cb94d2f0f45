/*
 * Opens a seeded session in the store, then composes DetailsPanel and the session's reasoning text
 * directly, without the chat screen. It checks what the panel reads from the harness: the title,
 * changed files, context use, the copied link, the exported markdown and a translation of the
 * reasoning. Robolectric shadows serve the clipboard, the document-creation result and toasts.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.media.LocalAttachmentScope
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The details panel of the open session against the stand-in (copy link, export), and translating its thinking. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class DetailsPanelTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.closeChat()

    @Test
    fun showsTheSessionCopiesItsLinkAndTranslatesThinking() {
        // The second line is a /write command. The panel's "1 changed file" and the
        // notes/changes.md path checked below come from it.
        val session = f.seedSession("Release notes\n/write notes/changes.md Fixed the build")
        f.connect()
        runBlocking { f.store.openSession(session.id) }
        // This reads the first block of the last assistant message and yields its text only when
        // that block is reasoning. The loop after it polls up to 300 times at 20 ms, about six
        // seconds, and goes on even if nothing arrives.
        val thinking = { (f.store.conversation.value?.nodes?.filterIsInstance<AssistantMessageNode>()?.lastOrNull()?.blocks?.firstOrNull() as? ContentBlock.Reasoning)?.text }
        repeat(300) { if (thinking() == null) Thread.sleep(20) }
        // ReasoningContent needs LocalAttachmentScope set to the active host and the session. The
        // !! fails the test if the store has no active host.
        f.driver = ComposeDriver.launch {
            DshTheme(ThemePreference.LIGHT) {
                Column {
                    thinking()?.let { text ->
                        CompositionLocalProvider(LocalAttachmentScope provides (f.store.activeHostKey!! to session.id)) { ReasoningContent(text, isStreaming = false) }
                    }
                    DetailsPanel(onClose = {}, onOpenAutomations = {})
                }
            }
        }
        f.waitUntil("the session's details") { f.hasText("Release notes") && f.hasText("1 changed file") && f.driver.texts().any { it.endsWith("% of context used") } }
        assertTrue(f.driver.texts().any { "notes/changes.md" in it })

        f.driver.click(f.driver.byText("Copy link"))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied link must point at the harness's loopback port and contain the session id.
        assertTrue(link, link.startsWith("http://127.0.0.1:${f.harness.port}/") && session.id in link)

        // Export writes the transcript to the document the user creates.
        f.driver.click(f.driver.byText("Export"))
        val document = Uri.parse("content://documents/release-notes.md")
        val written = ByteArrayOutputStream()
        // The output stream is registered before the result is delivered, so the app's write to
        // this Uri lands in written.
        shadowOf(f.driver.activity.contentResolver).registerOutputStream(document, written)
        val started = checkNotNull(shadowOf(f.driver.activity).nextStartedActivityForResult)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        // This delivers RESULT_OK with the document Uri, as if the user had created the file.
        shadowOf(f.driver.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(document))
        f.waitUntil("the export") { ShadowToast.getTextOfLatestToast() == "Export saved" }
        val markdown = written.toString(Charsets.UTF_8)
        // The export must open with the session title as a heading and hold both a User and an
        // Assistant section.
        assertTrue(markdown, markdown.startsWith("# Release notes") && "## User" in markdown && "## Assistant" in markdown)

        f.waitUntil("the translate button") { f.hasText("Translate with stub") }
        f.driver.click(f.driver.byText("Translate with stub"))
        // The translated text must start with "[en" and still hold a phrase from the reasoning.
        f.waitUntil("the translated thinking") { f.driver.texts().any { it.startsWith("[en") && "The prompt has" in it } }
    }
}
