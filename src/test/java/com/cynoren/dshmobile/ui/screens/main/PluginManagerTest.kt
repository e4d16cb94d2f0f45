/*
 * Runs PluginManagerScreen alone against the harness's extras state through one ordered scenario.
 * It inspects and installs a package, toggles its bundle, installs a catalog entry from its
 * switch, toggles a plugin, removes a bundle and opens a plugin draft. Every tap uses the
 * FeatureSheetSupport helpers and is followed by settle, which checks both the harness's bundles,
 * read under its lock, and the screen. The open flag lets the test close the screen at the end,
 * and drafted records the draft callback.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.mutableStateOf
import com.cynoren.dshmobile.data.composers
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plugin manager against the stand-in: list, inspect and install with its log, disable and enable, install from the catalog, remove, a draft. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreTestApp::class)
class PluginManagerTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: DrawerFixture
    private val open = mutableStateOf(true)
    private var drafted = false

    @Before fun setUp() {
        f = DrawerFixture(folder.newFolder("proj"))
    }

    /**
     * Unlike the chat tests, this one tears down with close itself.
     */
    @After fun tearDown() = f.close()

    @Test
    fun installsTogglesRemovesAndDrafts() {
        val extras = f.harness.state.extras
        f.connect()
        f.driver = ComposeDriver.launch {
            DshTheme(ThemePreference.LIGHT) { if (open.value) PluginManagerScreen(onClose = { open.value = false }, onDraftOpened = { drafted = true }) }
        }
        // The registry's packages that are not installed are listed under Available.
        fun available() = f.driver.texts().dropWhile { it != "Available" }
        f.settle("the bundles and their plugins") { f.showsPart("git-tools") && f.showsPart("git-status") && f.showsPart("shell") && f.hasText("Create plugin") }
        f.settle("the available bundles") { available().any { "Keeps notes per session" in it } && available().any { "Formats files after the agent edits them" in it } }

        // Inspect, then install: the new bundle is listed and the operation's log shows.
        f.tap(f.clickableAfter("Search plugins", "Install"))
        f.typeInto("Package", "notes")
        f.tap(f.lastClickable("Inspect"))
        f.settle("the inspection") { f.hasText("Keeps notes per session") && f.hasText("Inspected and accepted") }
        // Install is tapped twice, each time on the last enabled Install on screen, and only then
        // does "Applied" show.
        f.tap(f.lastClickable("Install"))
        f.tap(f.lastClickable("Install"))
        f.settle("the install") { f.hasText("Applied") }
        // Details shows the operation's log, which names the added package and its version.
        f.tap(f.lastClickable("Details"))
        assertTrue(f.showsPart("added notes@2.0.0"))
        f.tap(f.lastClickable("Close"))
        f.settle("the new bundle") { f.showsPart("Keeps notes per session") && available().none { "Keeps notes per session" in it } }
        assertTrue(f.harness.state.locked { "notes" in extras.bundles })
        // It arrives switched off; the bundle's switch turns it on, then off again.
        fun notesSwitch() = f.clickableAfter("Keeps notes per session", "notes")
        // Each pass waits for the switch to be enabled and taps it. It then waits until both the
        // harness bundle's enabled flag and the switch's toggle state equal on.
        for (on in listOf(true, false)) {
            f.settle("the bundle switch enabled") { SemanticsProperties.Disabled !in notesSwitch().config }
            f.tap(notesSwitch())
            f.settle("notes switched on=$on") { f.harness.state.locked { extras.bundles.getValue("notes").enabled } == on && notesSwitch().config[SemanticsProperties.ToggleableState] == ToggleableState(on) }
        }

        // An available bundle's switch installs it from the catalog at its exact version, switched on.
        fun formatterSwitch() = f.clickableAfter("Formats files after the agent edits them", "formatter")
        f.settle("the available switch enabled") { SemanticsProperties.Disabled !in formatterSwitch().config }
        f.tap(formatterSwitch())
        f.settle("the catalog install to confirm") { f.showsPart("formatter@0.4.1") }
        f.tap(f.lastClickable("Install"))
        f.settle("the catalog install") { f.harness.state.locked { extras.bundles["formatter"]?.enabled } == true }
        f.tap(f.lastClickable("Close"))
        // With formatter installed nothing is left to offer, so the Available heading disappears.
        f.settle("nothing left available") { f.showsPart("Formats files after the agent edits them") && !f.hasText("Available") }

        // A plugin switched off, then on again (each tap once the toggle shows the host's state: reloads follow the install's events).
        for (on in listOf(false, true)) {
            // The test first waits for the toggle to show the opposite of the target, so its tap
            // is not lost to a reload.
            f.settle("the git-status toggle at on=${!on}") { f.lastClickable("git-status").config[SemanticsProperties.ToggleableState] == ToggleableState(!on) }
            f.tap(f.lastClickable("git-status"))
            // A plugin counts as on when its name is absent from its bundle's disabledModules.
            f.settle("git-status on=$on") { f.harness.state.locked { "git-status" !in extras.bundles.getValue("git-tools").disabledModules } == on }
        }

        // Removing a bundle takes it off the installed ones; the registry offers it again.
        f.tap(f.clickableAfter("git-tools", "Remove"))
        f.tap(f.lastClickable("Remove"))
        f.settle("the removal") { available().any { "git-tools" in it } && f.harness.state.locked { "git-tools" !in extras.bundles } }

        // A plugin draft opens in a new session of the creator preset, its composer holding the draft.
        val before = f.harness.state.locked { f.harness.state.sessions.keys.toSet() }
        // lastClickable throws when its own wait times out, and runCatching turns that into false
        // so settle keeps trying.
        f.settle("Create plugin enabled") { runCatching { SemanticsProperties.Disabled !in f.lastClickable("Create plugin").config }.getOrDefault(false) }
        f.tap(f.lastClickable("Create plugin"))
        f.settle("the draft") { drafted }
        val session = f.harness.state.locked { f.harness.state.sessions.values.single { it.id !in before } }
        assertEquals("cordis", f.harness.state.locked { session.agentPreset })
        assertEquals(session.id, f.store.currentSessionId.value)
        // The composer is keyed by the active host and the new session, and it must hold the draft
        // text.
        assertEquals("Help me create a new plugin for this harness.", f.store.composers[ComposerKey(f.store.activeHostKey!!, session.id)].text)
        open.value = false
        // Closing the screen through open leaves nothing composed, so no text remains.
        f.settle("the screen closed") { f.driver.texts().isEmpty() }
    }
}
