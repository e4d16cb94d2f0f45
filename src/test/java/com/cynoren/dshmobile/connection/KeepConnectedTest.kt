/*
 * Checks keep-connected: with the setting on, a connection must start ConnectionService and
 * enqueue the unique keep-alive work, and cancelling must stop both. A separately run
 * KeepAliveWorker must then dial the remembered host again. PhoneTestApp supplies the dependencies
 * and injection by hand, and a WorkManager set as WorkManagerImpl's delegate lets the app's calls
 * reach this instance. Waits poll while idling the main looper, because service starts and work
 * updates arrive through it.
 */
package com.cynoren.dshmobile.connection

import android.app.Notification
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** With keep-connected on, a connection runs the foreground service and the keep-alive worker, which dials a dropped host again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneTestApp::class)
class KeepConnectedTest {
    /**
     * PhoneTestApp comes from the Config annotation; it holds the HostsStore and ConnectionManager
     * used throughout.
     */
    private val app = RuntimeEnvironment.getApplication() as PhoneTestApp
    private val harness = TestHarness().start()

    // A WorkManager with an in-memory database for this test (work-testing is not served).
    private val workManager: WorkManager = Configuration.Builder().build().let { cfg ->
        TestWorkManagerImpl(app, cfg, WorkManagerTaskExecutor(cfg.taskExecutor)).also(WorkManagerImpl::setDelegate)
    }

    @After fun tearDown() {
        app.connectionManager.disconnect()
        harness.shutdown()
        WorkManagerImpl.setDelegate(null)
        app.scope.cancel()
    }

    /**
     * Up to 750 tries of 20 ms each, about 15 seconds plus the idle time; on timeout the message
     * includes the connection state.
     */
    private fun await(what: String, check: () -> Boolean) {
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; connection ${app.connectionManager.state.value}")
    }

    /**
     * The work is looked up by its unique name, and singleOrNull is null while nothing is
     * enqueued.
     */
    private fun keepAlive(): WorkInfo.State? = workManager.getWorkInfosForUniqueWork(KeepAliveWorker.WORK_NAME).get().singleOrNull()?.state

    @Test
    fun keepsTheConnectionInTheForegroundAndTheWorkerDialsAgain() {
        // The setting is stored before the connection, so it applies from the start.
        runBlocking { app.hostsStore.setSetting { it.copy(keepConnectedInBackground = true) } }
        val host = runBlocking { app.hostsStore.rememberHost(host = "127.0.0.1", displayName = "desk", port = harness.port, tls = false) }
        app.connectionManager.connect(host)
        await("the keep-connected service") { shadowOf(app).allStartedServices.any { it.component?.className == ConnectionService::class.java.name } }
        await("the keep-alive work") { keepAlive() == WorkInfo.State.ENQUEUED }

        // Created as Android would, the service goes to the foreground naming the host.
        val service = Robolectric.buildService(ConnectionService::class.java).create()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Staying connected to desk", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        service.destroy()

        // Dropped, the connection lets the service and the keep-alive go; the worker, run, dials the host again.
        app.connectionManager.cancel()
        await("the service stopped") { shadowOf(app).nextStoppedService?.component?.className == ConnectionService::class.java.name }
        await("the keep-alive cancelled") { keepAlive() == WorkInfo.State.CANCELLED }
        // A one-time run of the worker itself, because the unique keep-alive work was just
        // cancelled.
        val run = OneTimeWorkRequestBuilder<KeepAliveWorker>().build()
        workManager.enqueue(run).result.get()
        await("the worker to finish") { workManager.getWorkInfoById(run.id).get()?.state == WorkInfo.State.SUCCEEDED }
        await("the connection dialled again") { app.connectionManager.state.value.phase == ConnectionPhase.CONNECTED }
    }
}
