package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.stubs.StubSession
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The chat screen of an open session against the stand-in harness: its transcript, a reply
 * streaming in and committed, older history paged in, and the banner of a history with a gap.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class, qualifiers = "w411dp-h1400dp")
class ChatTranscriptTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    @After fun tearDown() = f.closeChat()

    /**
     * Appends user prompt i. A given source becomes the message's source kind, which the rewind
     * marker below uses.
     */
    private fun prompt(session: StubSession, i: Int, source: String? = null) = f.harness.state.append(
        session, "user/message",
        obj("message" to obj("id" to "u$i", "content" to listOf(obj("type" to "text", "text" to "prompt $i"))), "placement" to "prompt", "source" to source?.let { obj("kind" to it) }),
    )

    /** Prompt and answer [i] of [session]. */
    private fun pair(session: StubSession, i: Int) {
        prompt(session, i)
        // The answer belongs to turn i + 1, step 0.
        f.harness.state.append(session, "assistant/message", obj("turn" to i + 1, "step" to 0, "message" to obj("id" to "a$i", "content" to listOf(obj("type" to "text", "text" to "answer $i")))))
    }

    /** A session of [pairs] prompts and answers, more than one follow page holds, missing one recent event. */
    private fun seedLongSession(pairs: Int): StubSession {
        val state = f.harness.state
        val session = state.newSession(state.workspaces.values.first().id)
        state.locked {
            repeat(pairs) { i -> pair(session, i) }
            // 230 pairs make 460 message events, and dropping the one tenth from the end leaves a
            // gap in recent history.
            session.events.removeAt(session.events.size - 10)
        }
        return session
    }

    /** Scrolls the transcript to its oldest row, the "load older" footer. */
    private fun scrollToOldest() {
        // The transcript list is the scrollable node whose key lookup finds the load-older footer.
        val list = f.driver.nodes().first { SemanticsActions.ScrollToIndex in it.config && it.config[SemanticsProperties.IndexForKey]("load-older") >= 0 }
        checkNotNull(list.config[SemanticsActions.ScrollToIndex].action)(list.config[SemanticsProperties.IndexForKey]("load-older"))
        f.driver.idle()
    }

    /**
     * The smallest i among shown texts that read exactly prompt i, or null when none shows.
     */
    private fun oldestPromptShown(): Int? = f.driver.texts().mapNotNull { Regex("prompt (\\d+)").matchEntire(it)?.groupValues?.get(1)?.toInt() }.minOrNull()

    @Test
    fun opensStreamsPagesOlderAndShowsGaps() {
        // 230 pairs are 460 messages, more than one follow page holds.
        val session = seedLongSession(230)
        f.connect()
        runBlocking { f.store.openSession(session.id) }
        f.waitUntilLoaded()
        f.driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatScreen({}, {}, false) } }

        // Opening shows the newest of the history, and the lost event shows as a gap.
        f.waitUntil("the transcript") { f.hasText("answer 229") }
        // The removed event leaves the shown history incomplete, so the banner shows.
        assertTrue(f.hasText("Only recent history is shown"))

        // A reply streams in piece by piece, then is committed with its actions.
        f.harness.state.agent.chunkDelayMs = 250
        // With a 250 ms delay between chunks, partial text stays on screen long enough to be seen.
        f.harness.state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to "stream this reply")))
        val reply = "You wrote: \"stream this reply\" (3 words)."
        f.waitUntil("the streaming reply") {
            val streaming = f.store.conversation.value?.nodes?.any { it is AssistantMessageNode && it.streaming && it.plainText.isNotEmpty() } == true
            // Partial text is a non-empty proper prefix of the final reply.
            streaming && f.driver.texts().any { it.isNotEmpty() && reply.startsWith(it) && it != reply }
        }
        f.waitUntil("the committed reply") {
            // The Copy message action marks the reply as committed.
            f.hasText(reply) && f.driver.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Copy message") == true }
        }

        // At the oldest row the footer offers older messages; they page in above.
        f.waitUntil("the oldest row") { scrollToOldest(); f.hasText("Load older messages") }
        val before = checkNotNull(oldestPromptShown())
        f.driver.click(f.driver.byText("Load older messages"))
        // Scrolling again on each check keeps the footer in view. An older page lowers the oldest
        // shown prompt number, and while none shows, before keeps the check false.
        f.waitUntil("the older page") { f.driver.idle(); scrollToOldest(); (oldestPromptShown() ?: before) < before }

        // Away from the end, the jump button brings the newest reply back.
        f.driver.click(f.driver.nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == "Jump to latest" || it.endsWith(" new message") }
        })
        // The jump button is found by either description, Jump to latest or a count ending in new
        // message, and must bring the newest reply back into view.
        f.waitUntil("the newest reply") { f.driver.idle(); f.hasText(reply) }
    }

    @Test
    fun aFirstPageThatStartsAtARewindPagesOlderHistoryIn() {
        val state = f.harness.state
        val session = state.newSession(state.workspaces.values.first().id)
        // The follow page (200 messages) starts at the rewind's marker: 30 pairs lie before it.
        state.locked {
            // 30 pairs put 60 messages before the marker. The marker, pairs 31 to 129 (198
            // messages) and prompt 130 then make exactly 200.
            repeat(30) { i -> pair(session, i) }
            prompt(session, 30, source = "dsh-rewind")
            (31 until 130).forEach { i -> pair(session, i) }
            prompt(session, 130)
        }
        f.connect()
        runBlocking { f.store.openSession(session.id) }
        f.waitUntilLoaded()
        // After opening, the store holds only the page from the marker on, so prompt 29 is absent.
        assertTrue(f.store.conversation.value!!.nodes.none { it is UserMessageNode && it.previewText == "prompt 29" })

        // On screen, without a scroll, the page before the marker comes in.
        f.driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatScreen({}, {}, false) } }
        // Once the screen shows, the page before the marker arrives, seen as prompt 29 among the
        // store's nodes.
        f.waitUntil("the history before the rewind") {
            f.store.conversation.value?.nodes?.any { it is UserMessageNode && it.previewText == "prompt 29" } == true
        }
    }
}
