/*
 * Checks under Robolectric that the real application builds its Hilt singleton component. Every
 * dependency is read through an entry point on the application, and repeated reads must return the
 * same instance. A ConnectionService built by Robolectric must then receive the same
 * ConnectionManager that the worker entry point returned.
 */
package com.cynoren.dshmobile

import com.cynoren.dshmobile.connection.ConnectionService
import com.cynoren.dshmobile.connection.KeepAliveWorker
import com.cynoren.dshmobile.termux.TermuxResultReceiver
import com.cynoren.dshmobile.ui.SessionStoreEntryPoint
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DshApplicationTest {
    @Test
    fun startsWithItsComponentAndResolvesSingletonsThroughIt() {
        // The cast expects Robolectric to start the app's own Application class; any other class
        // fails here with a ClassCastException.
        val app = RuntimeEnvironment.getApplication() as DshApplication
        val worker = EntryPointAccessors.fromApplication(app, KeepAliveWorker.WorkerEntryPoint::class.java)
        val manager = worker.connectionManager()

        // One instance per singleton, whichever entry point or injection site asks.
        assertSame(manager, worker.connectionManager())
        assertSame(worker.hostsStore(), worker.hostsStore())
        assertNotNull(app.notificationObserver)
        // The two lookups are separate EntryPointAccessors calls, so sameness is checked at the
        // component, not on one accessor object.
        val bridge = EntryPointAccessors.fromApplication(app, TermuxResultReceiver.Dependencies::class.java).termuxBridge()
        assertSame(bridge, EntryPointAccessors.fromApplication(app, TermuxResultReceiver.Dependencies::class.java).termuxBridge())
        assertSame(
            EntryPointAccessors.fromApplication(app, SessionStoreEntryPoint::class.java).sessionStore(),
            EntryPointAccessors.fromApplication(app, SessionStoreEntryPoint::class.java).sessionStore(),
        )

        // The service component hangs below the singleton one and injects the same manager.
        val service = Robolectric.buildService(ConnectionService::class.java).create().get()
        // The field is filled by Hilt's field injection during create(), so it can only match if
        // the service component draws from the same singleton graph.
        assertSame(manager, service.connectionManager)
    }
}
