package com.cynoren.dshmobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import com.cynoren.dshmobile.connection.KeepAliveWorker
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.testing.ComposeDriver
import dagger.hilt.android.EntryPointAccessors
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J1: the app starts on the Connect screen and, connected to the stand-in harness, shows the main screen and its drawer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun startsOnConnectAndOpensTheMainScreenOnceConnected() {
        val harness = StubHarness(folder.newFolder("workspace"), home = folder.root.path).start()
        val app = RuntimeEnvironment.getApplication()
        val manager = EntryPointAccessors.fromApplication(app, KeepAliveWorker.WorkerEntryPoint::class.java).connectionManager()
        val driver = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { idle() }
        fun labelled(text: String, action: SemanticsPropertyKey<*>): SemanticsNode = driver.nodes().single {
            action in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { s -> s.text == text } == true
        }
        fun waitFor(what: () -> SemanticsNode): SemanticsNode {
            repeat(500) { runCatching(what).onSuccess { return it }; driver.idle(); Thread.sleep(20) }
            return what()
        }
        try {
            driver.byText("Connect to the harness running your coding agent.")
            driver.type(labelled("Host", SemanticsActions.SetText), "127.0.0.1")
            driver.type(labelled("Port", SemanticsActions.SetText), "${harness.port}")
            driver.click(labelled("Connect", SemanticsActions.OnClick))
            driver.click(waitFor { driver.byDescription("Open sessions") })
            waitFor { driver.byText("New session") }
        } finally {
            manager.disconnect()
            driver.idle()
            harness.shutdown()
        }
    }
}
