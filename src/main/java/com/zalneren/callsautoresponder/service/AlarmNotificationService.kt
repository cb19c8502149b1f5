/*
 * Shows and removes one alarm notification through a started service. createShowIntent starts the
 * service with the show action and a title, and onStartCommand then puts the service in the
 * foreground with that notification under the fixed ID 21. createDismissIntent builds a pending
 * intent that later sends the dismiss action, which deletes the notification and leaves the
 * foreground state.
 */
package com.zalneren.callsautoresponder.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import logging.Logger
import app.notification.NotificationHandler

class AlarmNotificationService : Service() {

    companion object {

        private const val ACTION_DISMISS = "action_dismiss"
        private const val ACTION_SHOW = "action_show"
        private const val NOTIFICATION_TITLE = "notification_title"
        private const val TAG = "AlarmNotificationService"
        private const val ALARM_NOTIFICATION_ID = 21

        fun createDismissIntent(context: Context): PendingIntent {
            val deleteIntent = Intent(context, AlarmNotificationService::class.java)
            deleteIntent.action = ACTION_DISMISS
            // FLAG_ONE_SHOT lets the pending intent fire only once, and FLAG_IMMUTABLE stops the
            // sender from changing its action.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
            return PendingIntent.getService(context, 0, deleteIntent, flags)
        }

        fun createShowIntent(context: Context, notificationTitle: String) {
            val intent = Intent(context, AlarmNotificationService::class.java).apply {
                putExtra(NOTIFICATION_TITLE, notificationTitle)
                action = ACTION_SHOW
            }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            Logger.log(TAG, "onStartCommand ${it.action}")
            when (it.action) {
                ACTION_DISMISS -> {
                    dismissNotification()
                }

                ACTION_SHOW -> {
                    val title = it.getStringExtra(NOTIFICATION_TITLE)
                    // An intent with no title extra is ignored, so no notification is shown.
                    title?.let { showNotification(it) }
                }
            }
        }
        // START_STICKY asks the system to restart the service after it is killed; on that restart
        // the intent can be null, and the let above then skips all handling.
        return START_STICKY
    }

    private fun dismissNotification() {
        NotificationHandler.getInstance(baseContext).deleteAlarmNotification()
        // Passing true also removes the notification that is tied to the foreground state.
        stopForeground(true)
    }

    private fun showNotification(title: String) {
        try {
            startForeground(
                ALARM_NOTIFICATION_ID,
                NotificationHandler.getInstance(baseContext).showAlarmNotification(title)
            )
        } catch (e: Exception) {
            // A failing startForeground call is printed and swallowed, so the service keeps
            // running without a notification.
            e.printStackTrace()
        }
    }

}
