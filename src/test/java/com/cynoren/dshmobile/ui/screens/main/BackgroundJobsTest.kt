package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A background job the agent started on the stand-in: listed, its output followed, stopped between two of its commands. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class BackgroundJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    /**
     * closeChat takes the composition off before the fixture closes.
     */
    @After fun tearDown() = f.closeChat()

    @Test
    fun listsFollowsAndKillsAJob() {
        // The first line titles the session. The second starts the job, an endless loop that
        // prints tick-one and then sleeps 30 seconds.
        val session = f.seedSession("Watch this\n/job while true; do echo tick-one; sleep 30; done")
        f.connect()
        f.driver = ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { BackgroundJobs(f.store, session.id) } }
        f.waitUntil("the running job") { f.hasText("while true; do echo tick-one; sleep 30; done") && f.hasText("Running") && f.hasText("Stop") }

        // Tapping the row opens the job's output, where the first tick-one must appear.
        f.driver.click(f.driver.byText("while true; do echo tick-one; sleep 30; done"))
        f.waitUntil("its output") { f.driver.texts().any { it.trim() == "tick-one" } }

        // Stop lands during its sleep: the loop must not go on into another one that keeps the job's output open.
        f.driver.click(f.driver.byText("Stop"))
        // Its row, not its output (where the shell may write "Killed" for the sleep), says Killed.
        f.waitUntil("the job killed") { f.driver.texts().any { it.startsWith("Killed") } && !f.hasText("Stop") }
        // The harness's job record, read under its lock, confirms the kill apart from what the
        // screen shows.
        assertEquals("killed", f.harness.state.locked { session.jobs.values.single().status })
    }
}
