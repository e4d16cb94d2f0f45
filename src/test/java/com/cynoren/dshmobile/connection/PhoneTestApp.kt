/*
 * Application for the connection tests that acts as its own Hilt component manager.
 * generatedComponent returns one object that implements every entry point the worker,
 * ConnectionService and TermuxResultReceiver look up, so they get the hand-wired HostsStore and
 * ConnectionManager. The lazy fields build everything on one DataStore file in filesDir. For a
 * service, the component builds an injector that sets the service's fields directly.
 */
package com.cynoren.dshmobile.connection

import android.app.Application
import android.app.Service
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.cynoren.dshmobile.notify.DshNotifications
import com.cynoren.dshmobile.termux.TermuxBridge
import com.cynoren.dshmobile.termux.TermuxResultReceiver
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * Test application: the app's HostsStore and ConnectionManager wired by hand, handed to
 * KeepAliveWorker, ConnectionService and TermuxResultReceiver (with the test's [bridge]) as the Hilt
 * component would.
 */
class PhoneTestApp : Application(), GeneratedComponentManager<Any> {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, because filesDir only exists once the Application is attached to its context.
     */
    private val dataStore by lazy { PreferenceDataStoreFactory.create(scope = scope) { File(filesDir, "phone-test.preferences_pb") } }
    private val http by lazy { OkHttpClient() }
    private val credentials by lazy { RelayCredentialStore(dataStore) }
    val hostsStore by lazy { HostsStore(dataStore, credentials, this) }
    val connectionManager by lazy { ConnectionManager(this, HarnessClientFactory(http, credentials, HarnessSessionStore(dataStore, http)), hostsStore) }
    /**
     * Must be set by a test before anything asks for termuxBridge; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bridge: TermuxBridge

    private val component = object :
        GeneratedComponent,
        KeepAliveWorker.WorkerEntryPoint,
        TermuxResultReceiver.Dependencies,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint {
        override fun connectionManager(): ConnectionManager = this@PhoneTestApp.connectionManager
        override fun hostsStore(): HostsStore = this@PhoneTestApp.hostsStore
        override fun termuxBridge(): TermuxBridge = bridge
        // The builder ignores which service it is given; every build returns the injector for
        // ConnectionService.
        override fun serviceComponentBuilder(): ServiceComponentBuilder = object : ServiceComponentBuilder {
            override fun service(service: Service): ServiceComponentBuilder = this
            override fun build(): ServiceComponent = object : ServiceComponent, ConnectionService_GeneratedInjector {
                // Sets the same fields Hilt would inject, with the shared manager and fresh
                // notifications for this application.
                override fun injectConnectionService(connectionService: ConnectionService) {
                    connectionService.connectionManager = connectionManager
                    connectionService.notifications = DshNotifications(this@PhoneTestApp)
                }
            }
        }
    }

    override fun generatedComponent(): Any = component
}
