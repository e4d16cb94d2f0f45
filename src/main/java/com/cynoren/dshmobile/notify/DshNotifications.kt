/*
 * Builds and posts the app's notifications through the system NotificationManager, over three
 * channels of high, default and low importance. The channels are created again before every build,
 * so a notification never targets a missing channel. Event notifications share one id and are told
 * apart by their dedupKey tag: posting the same key replaces the earlier notification, and cancel
 * removes exactly that one. Every notification opens the app's launch activity.
 */
package com.cynoren.dshmobile.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.notify.CompletionEvent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The app's notification channels (action, completions, connection) and the notifications it posts. */
@Singleton
class DshNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Creates the channels; creating an existing channel again only updates its name. */
    fun ensureChannels() {
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_ACTION, context.getString(R.string.notif_channel_action), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_COMPLETIONS, context.getString(R.string.notif_channel_completions), NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_CONNECTION, context.getString(R.string.notif_channel_connection), NotificationManager.IMPORTANCE_LOW),
            ),
        )
    }

    /** The ongoing notification of the keep-connected service; tapping it opens the app. */
    fun connectedNotification(hostLabel: String): Notification {
        ensureChannels()
        return NotificationCompat.Builder(context, CHANNEL_CONNECTION)
            .setSmallIcon(R.drawable.ic_notification_whale)
            .setContentTitle(context.getString(R.string.notif_connected_title))
            .setContentText(context.getString(R.string.notif_connected_text, hostLabel))
            .setOngoing(true)
            .setContentIntent(openAppIntent())
            .build()
    }

    /**
     * Posts [event] under its dedupKey (a request withdrawn later is taken back by [cancel]): its
     * notif_* title, with [detail] (the question, objective, reason or session title) as text.
     */
    fun post(event: CompletionEvent, detail: String?) {
        ensureChannels()
        // Requests that need the user go to the high-importance action channel; goal results, turn
        // ends and idle sessions go to the completions channel.
        val (channel, title) = when (event) {
            is CompletionEvent.QuestionRequested -> CHANNEL_ACTION to R.string.notif_question
            is CompletionEvent.ReviewRequested -> CHANNEL_ACTION to R.string.notif_review_requested
            is CompletionEvent.GoalComplete -> CHANNEL_COMPLETIONS to R.string.notif_goal_complete
            is CompletionEvent.GoalBlocked -> CHANNEL_COMPLETIONS to R.string.notif_goal_blocked
            is CompletionEvent.TurnComplete -> CHANNEL_COMPLETIONS to R.string.notif_turn_complete
            is CompletionEvent.SessionIdle -> CHANNEL_COMPLETIONS to R.string.notif_session_idle
        }
        // The same PendingIntent serves both a tap on the notification and its Open action button.
        val open = openAppIntent()
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification_whale)
            .setContentTitle(context.getString(title))
            .setContentText(detail)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, context.getString(R.string.notif_open), open)
            .build()
        // The tag and id pair identifies the notification, so a later event with the same dedupKey
        // replaces this one instead of adding a second.
        manager.notify(event.dedupKey, EVENT_NOTIFICATION_ID, notification)
    }

    /**
     * Removes only the notification with this dedupKey tag under the shared event id.
     */
    fun cancel(dedupKey: String) = manager.cancel(dedupKey, EVENT_NOTIFICATION_ID)

    /**
     * Null when the package has no launch intent; the notification is then built with no tap
     * target. With request code 0 and FLAG_UPDATE_CURRENT, every call yields the same
     * PendingIntent, updated to the latest launch intent.
     */
    private fun openAppIntent(): PendingIntent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

    companion object {
        const val CHANNEL_ACTION = "action"
        const val CHANNEL_COMPLETIONS = "completions"
        const val CHANNEL_CONNECTION = "connection"
        /**
         * Distinct ids keep the ongoing connection notification apart from event notifications,
         * which also carry a tag.
         */
        const val CONNECTED_NOTIFICATION_ID = 1
        const val EVENT_NOTIFICATION_ID = 2
    }
}
