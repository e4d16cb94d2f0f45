/*
 * Builds one test's world: a StubHarness started over the given workspace, the Robolectric
 * application's store and connection manager, and a ComposeDriver once a screen is launched. Tests
 * call seedSession before connect, then put a screen on the driver, then poll with waitUntil.
 * close disconnects, waits for the store to empty, shuts the harness down and cancels the app
 * scope, so it has to come last.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.stubs.StubHarness
import com.cynoren.dshmobile.stubs.StubSession
import com.cynoren.dshmobile.stubs.obj
import com.cynoren.dshmobile.testing.ComposeDriver
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.ThemePreference
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment

/** The stand-in harness on 127.0.0.1 serving [workspace], the app connected to it, and the drawer on screen. */
class DrawerFixture(workspace: File) {
    /**
     * The harness's home is the workspace's parent folder, which is the test's temporary root.
     */
    val harness = StubHarness(workspace, home = workspace.parentFile!!.path).start()
    val app = RuntimeEnvironment.getApplication() as StoreTestApp
    val store = app.store
    lateinit var driver: ComposeDriver

    /** A session of the stand-in's first workspace, prompted with [text] (its first line becomes its title). */
    fun seedSession(text: String): StubSession {
        val state = harness.state
        val session = state.newSession(state.workspaces.values.first().id)
        // The text goes to the harness as a single text content block.
        state.agent.prompt(session, null, null, listOf(obj("type" to "text", "text" to text)))
        // The stand-in's reply streams on its own thread; wait for the turn to end.
        repeat(200) { if (state.locked { session.turn } == null) return session else Thread.sleep(20) }
        return session
    }

    fun connect(): DrawerFixture = runBlocking {
        val host = app.hostsStore.rememberHost(host = "127.0.0.1", displayName = "stand-in", port = harness.port, tls = false)
        app.connectionManager.connect(host)
        // Each wait is capped at 15 seconds: first for the connected phase, then for a non-empty
        // workspace list, so a screen launched afterwards finds data.
        withTimeout(15_000) { store.connectionState.first { it.phase == ConnectionPhase.CONNECTED } }
        withTimeout(15_000) { store.workspaces.first { it.isNotEmpty() } }
        this@DrawerFixture
    }

    fun launch(): ComposeDriver =
        ComposeDriver.launch { DshTheme(ThemePreference.LIGHT) { ChatListDrawer({}, {}, {}) } }.also { driver = it }

    /** Lets the app and the stand-in work until [check] holds. */
    fun waitUntil(what: String, check: () -> Boolean) {
        // The composition is idled before each check. 300 tries of 20 ms give about six seconds,
        // after which the error dumps screen texts and store state to explain the timeout.
        repeat(300) {
            driver.idle()
            if (check()) return
            Thread.sleep(20)
        }
        error(
            "timed out waiting for $what; texts on screen: ${driver.texts()}; sessions ${store.sessions.value.map { "${it.sessionId} ${it.title} blank=${it.blank}" }}, current ${store.currentSessionId.value}, " +
                "workspaces ${store.workspaces.value}, sort ${store.sessionSort.value}, pins ${store.pinnedSessionIds.value}",
        )
    }

    fun hasText(text: String) = driver.texts().any { it == text }

    /** Long-presses [node] (the hold gesture's accessibility action). */
    fun hold(node: SemanticsNode) {
        // This invokes the long-click action directly. It throws if the node has no such action or
        // its action is null.
        checkNotNull(node.config[SemanticsActions.OnLongClick].action)()
        driver.idle()
    }

    fun close() {
        app.connectionManager.disconnect()
        // The store lets the host go; the screen must settle before the next test (see ComposeDriver).
        if (::driver.isInitialized) waitUntil("the store cleared") { store.sessions.value.isEmpty() && store.workspaces.value.isEmpty() }
        harness.shutdown()
        app.scope.cancel()
    }
}
