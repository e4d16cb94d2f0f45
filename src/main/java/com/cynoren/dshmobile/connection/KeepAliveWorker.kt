/*
 * Periodic work that WorkManager runs about every 15 minutes while there is a network. Each run
 * reads the settings. When keep-connected is on and the manager reports DISCONNECTED, it
 * reconnects to the manager's current host, or else to the first remembered host that has ever
 * connected. schedule and cancel use one unique work name, and the KEEP policy means a repeated
 * schedule leaves the existing work in place instead of adding a second one.
 */
package com.cynoren.dshmobile.connection

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Periodic keep-alive while keep-connected is on: if the connection is down it redials the host,
 * and in a process started afresh (the old one was killed) it dials the last connected host.
 * [ConnectionManager] schedules and cancels it together with [ConnectionService].
 */
class KeepAliveWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /** What the worker takes from the app's singleton component. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WorkerEntryPoint {
        /**
         * WorkManager constructs the worker, not injection, so the worker fetches its singletons
         * through this entry point at run time.
         */
        fun connectionManager(): ConnectionManager
        fun hostsStore(): HostsStore
    }

    override suspend fun doWork(): Result {
        val deps = EntryPointAccessors.fromApplication(applicationContext, WorkerEntryPoint::class.java)
        val hostsStore = deps.hostsStore()
        // Turning the setting off does not cancel the work; later runs just succeed without
        // acting.
        if (!hostsStore.settings.first().keepConnectedInBackground) return Result.success()
        val manager = deps.connectionManager()
        val state = manager.state.value
        if (state.phase == ConnectionPhase.DISCONNECTED) {
            // When the state holds no host, as in a fresh process, the fallback is the first entry
            // in hosts with a lastConnectedAt.
            val host = state.host ?: hostsStore.hosts.first().firstOrNull { it.lastConnectedAt != null }
            if (host != null) manager.connect(host)
        }
        // The result is success whether or not a connect was attempted, so WorkManager never
        // retries a run.
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "keep-alive"

        fun schedule(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequestBuilder<KeepAliveWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
