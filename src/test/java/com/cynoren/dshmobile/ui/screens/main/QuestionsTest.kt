/*
 * Drives the chat screen through DrawerFixture against a StubHarness session: each step types a
 * slash prompt on the host side that makes the harness raise an approval, a question, a plan or a
 * timed question. The step then taps a button on the card that appears and waits for the harness
 * log to hold the matching decision or tool result. Every step goes through turn(), which holds
 * the next prompt until the previous turn has ended, so cards from two turns never overlap. The
 * class-wide qualifier gives a tall 1400dp window so cards lay out in full, and the second test
 * overrides it with a small screen where the timed card starts compact.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Approvals and questions on the chat screen, answered to the stand-in harness. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class, qualifiers = "w411dp-h1400dp")
class QuestionsTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so no project files carry over
     * between tests.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    /**
     * The fixture is rebuilt for every test over a new "proj" folder, so each test starts with no
     * sessions of its own.
     */
    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    /**
     * JUnit runs this after a failing test too, so the chat is closed before the next test builds
     * its own fixture.
     */
    @After fun tearDown() = f.closeChat()

    /** Starts [text] as a turn of the session once the one before has ended. */
    private fun turn(session: com.cynoren.dshmobile.stubs.StubSession, text: String) {
        // The read of session.turn happens inside harness.state.locked, the same guard the state
        // uses, and a null turn means the one before has ended.
        f.waitUntil("the turn before to end") { f.harness.state.locked { session.turn == null } }
        f.promptOnHost(session, text)
    }

    @Test
    fun approvalsAndQuestionsReachTheHarness() {
        val session = f.seedSession("Hello")
        f.connect()
        f.launchChat(session)

        // The harness log is checked for the kind approval/decided with allowed-once, and the card
        // must also be gone, so the tap both reached the harness and closed the card.
        turn(session, "/approve echo allowed")
        f.waitUntil("the approval card") { f.shows("Approval needed") }
        f.driver.click(f.driver.byText("Allow once"))
        f.waitUntil("the approval allowed") { f.logged(session, "approval/decided", "allowed-once") && !f.shows("Approval needed") }

        turn(session, "/approve echo denied")
        f.waitUntil("the second approval card") { f.shows("Approval needed") }
        // Reject must log rejected. This step waits only for the log entry, not for the card to
        // close.
        f.driver.click(f.driver.byText("Reject"))
        f.waitUntil("the approval rejected") { f.logged(session, "approval/decided", "rejected") }

        // The card shows "Which color?" with Red and Blue as options, the parts of the prompt
        // split at "|". Choosing Blue and submitting comes back as the tool result text.
        turn(session, "/ask Which color? | Red | Blue")
        f.waitUntil("the question card") { f.shows("Which color?") }
        f.driver.click(f.driver.byText("Blue"))
        f.driver.click(f.driver.byText("Submit"))
        f.waitUntil("the answer") { f.logged(session, "tool/result", "The user answered: Blue") }

        turn(session, "/ask Skip me? | Yes")
        f.waitUntil("the question to skip") { f.shows("Skip me?") }
        // Skip gives no tool answer here: the step expects the question's text to be logged as an
        // assistant message instead.
        f.driver.click(f.driver.byText("Skip"))
        f.waitUntil("the skip") { f.logged(session, "assistant/message", "Skip me?") }

        turn(session, "/ask Dismiss me? | Yes")
        f.waitUntil("the question to dismiss") { f.shows("Dismiss me?") }
        // Dismiss is found by its content description rather than by text, and it logs its own
        // dismissal result, distinct from both an answer and a skip.
        f.driver.click(f.driver.byDescription("Dismiss"))
        f.waitUntil("the dismissal") { f.logged(session, "tool/result", "The user dismissed the question.") }

        // A plan review is approved, then another declined.
        turn(session, "/plan Write the parser, then its tests")
        // Both the plan text and its button must be on screen before the click, so the tap cannot
        // land before the plan card has drawn.
        f.waitUntil("the plan review") { f.shows("Write the parser, then its tests") && f.shows("Approve plan") }
        f.driver.click(f.driver.byText("Approve plan"))
        // Approve plan is logged as the answer "Approve", and Decline below as "Keep planning".
        f.waitUntil("the approval") { f.logged(session, "tool/result", "The user answered: Approve") }
        turn(session, "/plan Rewrite everything")
        f.waitUntil("the second plan review") { f.shows("Rewrite everything") && f.shows("Decline") }
        f.driver.click(f.driver.byText("Decline"))
        f.waitUntil("the decline") { f.logged(session, "tool/result", "The user answered: Keep planning") }

        // A timed question counts down until it is answered.
        turn(session, "/timed 30 Quick? | Yes | No")
        // Reads remainingMs of the first open card in the store's questionSessions, and null when
        // no card is open.
        fun remaining() = f.store.questionSessions.cards.value.firstOrNull { it.state == "open" }?.remainingMs
        // Requires both a remaining time in the store and a node carrying the countdown's content
        // description, so the countdown is actually drawn and not only tracked.
        f.waitUntil("the countdown") {
            remaining() != null && f.driver.nodes().any { n ->
                n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() }
                    .contains("Counting down before continuing without an answer")
            }
        }
        val first = remaining()!!
        // The countdown must drop by more than 400 ms from the first reading: with a first reading
        // of 29800 the wait ends below 29400. If the card closes, remaining() is null, falls back
        // to first, and the check never passes.
        f.waitUntil("the countdown to move") { (remaining() ?: first) < first - 400 }
        // Below the transcript the timed card is compact: its answers open in a sheet.
        if (!f.shows("Submit")) f.driver.click(f.driver.byDescription("View questions"))
        f.driver.click(f.driver.byText("Yes"))
        f.driver.click(f.driver.byText("Submit"))
        f.waitUntil("the timed answer") { f.logged(session, "tool/result", "The user answered: Yes") }
    }

    /** On the default screen the timed card is compact; the sheet it opens holds the whole card. */
    @Test @Config(qualifiers = "w320dp-h470dp")
    fun timedQuestionAnsweredInItsSheet() {
        // The 320x470dp qualifier replaces the class one, so the timed card starts compact: its
        // question is visible but Submit is not.
        val session = f.seedSession("Hello")
        f.connect()
        f.launchChat(session)
        turn(session, "/timed 30 Quick? | Yes | No")
        f.waitUntil("the compact card") { f.shows("Quick?") && !f.shows("Submit") }
        f.driver.click(f.driver.byDescription("View questions"))
        // The question, its options and the buttons each get room on screen, not a clipped sliver.
        for (text in listOf("Yes", "No", "Submit")) {
            // boundsInWindow heights are window pixels, and 16 is the floor for each row. A button
            // squeezed to a sliver by the sheet would fall below it.
            assertTrue("$text has room", f.driver.byText(text).boundsInWindow.height >= 16f)
        }
        // Unmerged nodes are searched because in the merged tree the question's text can be folded
        // into a parent node, whose bounds are not the text's own.
        assertTrue("the question has room", f.driver.nodes(merged = false).any { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Quick?" } == true &&
                n.boundsInWindow.height >= 16f
        })
        f.driver.click(f.driver.byText("Yes"))
        f.driver.click(f.driver.byText("Submit"))
        f.waitUntil("the timed answer") { f.logged(session, "tool/result", "The user answered: Yes") }
    }
}
