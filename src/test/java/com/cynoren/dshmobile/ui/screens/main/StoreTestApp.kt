/*
 * Builds the app's real stores by hand over one preferences DataStore file in filesDir and returns
 * them from generatedComponent(). Code that looks up SessionStoreEntryPoint or
 * AttachmentCacheEntryPoint from the application therefore gets these instances. Every field is
 * lazy, so nothing is created until a screen or test first reads store, hostsStore or
 * connectionManager. All the stores share the one DataStore, OkHttpClient and
 * RelayCredentialStore.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.HarnessClientFactory
import com.cynoren.dshmobile.connection.HarnessSessionStore
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.RelayCredentialStore
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.SessionStoreEntryPoint
import com.cynoren.dshmobile.ui.media.AttachmentCache
import com.cynoren.dshmobile.ui.media.AttachmentCacheEntryPoint
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * Test application: the app's own HostsStore, ConnectionManager and SessionStore wired by hand,
 * handed to rememberSessionStore() through SessionStoreEntryPoint as the Hilt component would.
 */
class StoreTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Public so a test's teardown can cancel it. SupervisorJob keeps one failing child from
     * cancelling the DataStore's other work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * DataStore allows only one active instance per file in a process, so every store takes this
     * one instead of opening the file again.
     */
    private val dataStore by lazy { PreferenceDataStoreFactory.create(scope = scope) { File(filesDir, "store-test.preferences_pb") } }
    private val http by lazy { OkHttpClient() }
    private val credentials by lazy { RelayCredentialStore(dataStore) }
    val hostsStore by lazy { HostsStore(dataStore, credentials, this) }
    val connectionManager by lazy { ConnectionManager(this, HarnessClientFactory(http, credentials, HarnessSessionStore(dataStore, http)), hostsStore) }
    val store by lazy { SessionStore(this, connectionManager, hostsStore) }

    private val attachments by lazy { AttachmentCache() }

    /**
     * Entry point lookups cast the component to the interface they ask for, so this one object
     * implements both, and GeneratedComponent as well.
     */
    private val component = object : GeneratedComponent, SessionStoreEntryPoint, AttachmentCacheEntryPoint {
        override fun sessionStore(): SessionStore = store

        override fun attachmentCache(): AttachmentCache = attachments
    }

    override fun generatedComponent(): Any = component
}
