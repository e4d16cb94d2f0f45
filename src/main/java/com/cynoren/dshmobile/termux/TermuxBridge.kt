package com.cynoren.dshmobile.termux

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.PendingIntentCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends one-shot commands to Termux's `RunCommandService` and awaits the
 * result broadcast.
 *
 * [TermuxResultReceiver] completes the matching [CompletableDeferred][kotlinx.coroutines.CompletableDeferred]
 * when the result arrives. If it does not arrive within the command's timeout,
 * `run` returns `TermuxResult.Timeout` and the pending entry is dropped.
 *
 * Availability is checked (installed + RUN_COMMAND permission) before
 * any dispatch.
 *
 * See [run] for the full failure-mode reference.
 */
@Singleton
class TermuxBridge @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // requestId -> CompletableDeferred<TermuxResult>.
    // `run` inserts the deferred before dispatch and removes it when it
    // finishes, so a late receiver callback for that id is a no-op.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<TermuxResult>>()

    // Monotonic PendingIntent request codes: one code per dispatch.
    private val nextRequestCode = AtomicInteger(0x5A00)

    /**
     * True when the `com.termux` package is installed, declares the
     * RUN_COMMAND permission and exports a RunCommandService protected by it.
     */
    fun isInstalled(): Boolean =
        runCatching {
            // Each lookup throws when the package, permission or service is absent; runCatching
            // turns that into false.
            context.packageManager.getPackageInfo(TermuxAction.PACKAGE, 0)
            context.packageManager.getPermissionInfo(RUN_COMMAND_PERMISSION, 0)
            val service = context.packageManager.getServiceInfo(
                ComponentName(TermuxAction.PACKAGE, TermuxAction.SERVICE),
                0,
            )
            // The service must be exported and guarded by exactly this permission.
            service.exported && service.permission == RUN_COMMAND_PERMISSION
        }.getOrDefault(false)

    /** True when the RUN_COMMAND permission has been granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, RUN_COMMAND_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED

    /** Intent that opens Termux (caller: `context.startActivity`). Null when Termux is not installed. */
    fun launchIntent(): Intent? =
        context.packageManager.getLaunchIntentForPackage(TermuxAction.PACKAGE)?.apply {
            // Required because the application context is not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * Sends [command] to Termux and suspends until a result broadcast arrives
     * or the timeout fires.
     *
     * Failure modes:
     * - [TermuxResult.NotInstalled] — Termux not usable, or `startForegroundService`
     *   returned null.
     * - [TermuxResult.PermissionDenied] — RUN_COMMAND permission not granted,
     *   or `startForegroundService` threw `SecurityException`.
     * - [TermuxResult.ServiceUnavailable] — `startForegroundService` threw
     *   `IllegalStateException` / `RuntimeException`.
     * - [TermuxResult.Timeout] — broadcast did not arrive within the command's timeout.
     * - Any other [TermuxResult] — delivered by the result receiver.
     *
     * The pending-intent request code is unique per call (monotonic counter)
     * so concurrent dispatches never collide on the same code.
     */
    suspend fun run(command: TermuxCommand): TermuxResult {
        // Both checks run before a pending entry exists, so these early returns leave nothing to
        // clean up.
        if (!isInstalled()) return TermuxResult.NotInstalled
        if (!hasPermission()) return TermuxResult.PermissionDenied
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<TermuxResult>()
        // Registered before dispatch, so a result broadcast arriving before `await` still
        // completes this deferred. `complete` removes the entry first, so only the first result
        // for an id counts.
        pending[requestId] = deferred
        try {
            // `kind` and `port` travel to the receiver; a null port is sent as -1.
            val resultIntent = Intent(context, TermuxResultReceiver::class.java)
                .setAction(TermuxAction.RESULT)
                .putExtra("requestId", requestId)
                .putExtra("kind", command.kind.name)
                .putExtra("port", command.port ?: -1)
            // Each call gets a distinct request code. With FLAG_UPDATE_CURRENT, a shared code and
            // equal intent would reuse one PendingIntent and overwrite an in-flight call's
            // requestId. It is mutable (true) so fill-in extras added by the sender reach the
            // receiver.
            val pendingIntent = PendingIntentCompat.getBroadcast(
                context,
                nextRequestCode.getAndIncrement(),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                true,
            )
            // Explicit component, as required for starting a service. The script is a single `-c`
            // argument, so bash parses it exactly as written.
            val service = Intent(TermuxAction.RUN_COMMAND)
                .setClassName(TermuxAction.PACKAGE, TermuxAction.SERVICE)
                .putExtra(TermuxAction.EXTRA_PATH, TERMUX_BASH)
                .putExtra(TermuxAction.EXTRA_ARGUMENTS, arrayOf("-c", command.script))
                .putExtra(TermuxAction.EXTRA_WORKDIR, TERMUX_HOME)
                .putExtra(TermuxAction.EXTRA_BACKGROUND, true)
                .putExtra(TermuxAction.EXTRA_COMMAND_LABEL, command.label)
                .putExtra(TermuxAction.EXTRA_PENDING_INTENT, pendingIntent)
            // A failed start releases the PendingIntent before returning.
            val started = try {
                // SecurityException and IllegalStateException extend RuntimeException, so their
                // catches must stay ahead of the generic one.
                context.startForegroundService(service)
            } catch (exception: SecurityException) {
                pendingIntent?.cancel()
                return TermuxResult.PermissionDenied
            } catch (exception: IllegalStateException) {
                pendingIntent?.cancel()
                return TermuxResult.ServiceUnavailable(exception.message)
            } catch (exception: RuntimeException) {
                pendingIntent?.cancel()
                return TermuxResult.ServiceUnavailable(exception.message)
            }
            // A null ComponentName means the service could not be found.
            if (started == null) {
                // No service was started.
                pendingIntent?.cancel()
                return TermuxResult.NotInstalled
            }
            // Await the result, or time out. The `finally` below removes the
            // pending entry on every exit path.
            return withTimeoutOrNull(command.timeoutMs) { deferred.await() } ?: run {
                pendingIntent?.cancel()
                TermuxResult.Timeout
            }
        } finally {
            // Removing here makes the receiver's lookup with a stale id a
            // harmless no-op.
            pending.remove(requestId)
        }
    }

    /** Completes the pending deferred for [requestId] with [result]. Called by [TermuxResultReceiver]. */
    internal fun complete(requestId: String, result: TermuxResult): Boolean =
        pending.remove(requestId)?.complete(result) ?: false

    private companion object {
        const val RUN_COMMAND_PERMISSION = "com.termux.permission.RUN_COMMAND"
    }
}

/** Fixed paths inside the Termux private storage. */
private const val TERMUX_HOME = "/data/data/com.termux/files/home"
private const val TERMUX_BASH = "/data/data/com.termux/files/usr/bin/bash"

private object TermuxAction {
    const val PACKAGE = "com.termux"
    const val SERVICE = "com.termux.app.RunCommandService"
    const val RUN_COMMAND = "com.termux.RUN_COMMAND"
    const val RESULT = "com.cynoren.dshmobile.termux.RESULT"

    const val EXTRA_PATH = "com.termux.RUN_COMMAND_PATH"
    const val EXTRA_ARGUMENTS = "com.termux.RUN_COMMAND_ARGUMENTS"
    const val EXTRA_WORKDIR = "com.termux.RUN_COMMAND_WORKDIR"
    const val EXTRA_BACKGROUND = "com.termux.RUN_COMMAND_BACKGROUND"
    const val EXTRA_PENDING_INTENT = "com.termux.RUN_COMMAND_PENDING_INTENT"
    const val EXTRA_COMMAND_LABEL = "com.termux.RUN_COMMAND_COMMAND_LABEL"
}
