/*
 * Launch script written as a test: starts a StubHarness in target/start-workspace and prints its
 * port. It optionally stores the theme system property as the theme setting, then launches
 * MainActivity and saves a screenshot of its first idle frame. Native graphics mode lets
 * Robolectric draw real pixels for the PNG.
 */
package com.cynoren.dshmobile

import com.cynoren.dshmobile.connection.KeepAliveWorker
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.testing.ComposeDriver
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: its name is outside surefire's default includes, so only
 * `-Dtest=StartApp` runs it. It starts the stand-in harness, launches [MainActivity] in Robolectric as the
 * host would and writes the first screen to target/screenshots/start.png. `-Dtheme=light|dark|system` sets
 * the theme setting first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val harness = StubHarness(File("target/start-workspace").apply { mkdirs() }).start()
        println("stand-in harness on 127.0.0.1:${harness.port}")
        // The property is stored as given, with no check that it is light, dark or system.
        System.getProperty("theme")?.let { theme ->
            val hostsStore = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), KeepAliveWorker.WorkerEntryPoint::class.java).hostsStore()
            // runBlocking finishes the write before the activity is built, so the first frame
            // already uses the chosen theme.
            runBlocking { hostsStore.setSetting { it.copy(themePreference = theme) } }
        }
        val driver = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { idle() }
        println("screenshot: ${driver.screenshot("start").absolutePath}")
        harness.shutdown()
    }
}
