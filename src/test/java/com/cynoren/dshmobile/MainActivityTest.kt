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
        // Connected with no session open, the main screen shows loading skeletons that never stop: let it run a few
        // frames instead of waiting for it to settle.
        fun settle() { runCatching { driver.idle(10) } }
        fun tap(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!.invoke(); settle() }
        fun waitFor(what: () -> SemanticsNode): SemanticsNode {
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end) { runCatching(what).onSuccess { return it }; settle(); Thread.sleep(20) }
            return what()
        }
        try {
            driver.byText("Connect to the harness running your coding agent.")
            driver.type(labelled("Host", SemanticsActions.SetText), "127.0.0.1")
            driver.type(labelled("Port", SemanticsActions.SetText), "${harness.port}")
            tap(labelled("Connect", SemanticsActions.OnClick))
            tap(waitFor { driver.byDescription("Open sessions") })
            waitFor { driver.byText("New session") }
        } finally {
            manager.disconnect()
            settle()
            harness.shutdown()
        }
    }
}
