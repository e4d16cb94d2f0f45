/*
 * Keeps a foreground notification naming the connected host for as long as the service runs. It
 * promotes itself in onCreate from the current state, then promotes again whenever the state's
 * host changes, which replaces the notification under the same id. The collecting scope is
 * cancelled in onDestroy.
 */
package com.cynoren.dshmobile.connection

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.cynoren.dshmobile.notify.DshNotifications
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps the process in the foreground while the app stays connected in the background.
 * [ConnectionManager] starts it when keep-connected is on and a connection is up, and stops it
 * when either ends; its notification names the host.
 */
@AndroidEntryPoint
class ConnectionService : Hilt_ConnectionService() {
    @Inject lateinit var connectionManager: ConnectionManager
    @Inject lateinit var notifications: DshNotifications

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // Foreground at once: a service started with startForegroundService must promote itself quickly.
        promote(connectionManager.state.value.host)
        scope.launch {
            // The first value repeats the host already promoted above; later values update the
            // label.
            connectionManager.state.map { it.host }.distinctUntilChanged().collect { promote(it) }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after the process is killed; onCreate
     * then promotes it from whatever state exists at that point.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun promote(host: HostConfig?) {
        // The label prefers the display name, then the authority, and is empty when no host is
        // set.
        val label = host?.displayName ?: host?.authority ?: ""
        ServiceCompat.startForeground(
            this,
            DshNotifications.CONNECTED_NOTIFICATION_ID,
            notifications.connectedNotification(label),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }
}
