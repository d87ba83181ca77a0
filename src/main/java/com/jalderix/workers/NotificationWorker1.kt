/*
 * Posts a daily cleaning notification once during a morning window and keeps a one-off WorkManager
 * request chained so the worker runs again at the window's start each day. Each run checks the
 * window and posts at most once per hour, using a flag and a timestamp kept in the "notificator"
 * preferences. It then enqueues the next run under one unique work name. Both doWork and
 * scheduleNextNotification reach sendNotificationIfDue, which records the send before posting so
 * the later check in the same run skips. showNotification picks a layout, id and channel by type
 * and posts with a broadcast PendingIntent.
 */
package com.jalderix.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.jalderix.R
import com.jalderix.utils.CleanerTasks
import com.jalderix.utils.NotificationScheduler
import com.jalderix.receivers.NotificationActionReceiver
import com.jalderix.services.ServiceFlags
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class NotificationWorker1(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * The send check runs before rescheduling, so the check inside scheduleNextNotification sees
     * the flag just written and does not post a second time. The two extra calls below are made
     * only on API 22 and above.
     */
    override fun doWork(): Result {
        sendNotificationIfDue(applicationContext)
        Log.e("LOGI", "do WORK 111")
        scheduleNextNotification(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CleanerTasks.runPeriodicTasks(applicationContext)
            NotificationScheduler.scheduleNotifications(applicationContext)
        }

        return Result.success()
    }

    companion object {
        /**
         * Together hour and minute set the window start at 09:05, and with minutes capped at 59
         * the window lasts through 09:59. These values are read only through the getters at the
         * end of the companion.
         */
        private var hour = 9
        private var minute = 5
        /**
         * Milliseconds in one day, 24 × 60 × 60 × 1000.
         */
        private var dayMillis = 86400000



        /**
         * Picks a layout, notification id and channel by type. An unrecognised type keeps the
         * cleaning layout, channel "0" and id 0. Posting again with the same id replaces the
         * earlier notification of that type.
         */
        private fun showNotification(initType: String, context: Context) {
            if (initType == "empty") return
            var layoutId = R.layout.notification_clean
            var channelId = "0"
            var channelName = ""
            var notifIdentifier = 0
            when (initType) {
                "boost" -> {
                    ServiceFlags.setBoostActive(true)
                    layoutId = R.layout.notification_boost
                    notifIdentifier = 504
                    channelName = "boost"
                    channelId = "504"

                }
                "battery" -> {
                    ServiceFlags.setBatteryActive(true)
                    layoutId = R.layout.notification_battery
                    notifIdentifier = 502
                    channelName = "battery"
                    channelId = "502"

                }
                "clean_not" -> {
                    ServiceFlags.setCleanActive(true)
                    notifIdentifier = 501
                    channelName = "clean_not"
                    channelId = "501"

                }

            }

            // The action carries the type, so the receiver can tell which notification was tapped.
            // PendingIntents that share request code 0 stay distinct because their actions differ.
            val notificationIntent = Intent(context, NotificationActionReceiver::class.java).setAction(
                initType
            )
            val resultPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                notificationIntent,
                0
            )
            val layout = RemoteViews(context.packageName, layoutId)
            // On API 26 and above a channel must exist before a notification can be posted to it.
            // Repeating the call for an existing id does not add a second channel.
            createChannel(channelName, channelId, context)
            val builder = NotificationCompat.Builder(context, channelId).setContentTitle("")
                .setContentText("")
                .setGroupSummary(false)
                .setSmallIcon(R.mipmap.launcher_icon)
                .setContent(layout)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000))
                .setGroup("false")
                .setGroupSummary(false)
                .setContentIntent(resultPendingIntent)
                .setNumber(34)


            val mNotifyMgr = NotificationManagerCompat.from(context)
            mNotifyMgr.notify(notifIdentifier, builder.build())

        }


        /**
         * On API 26 and above this registers a high-importance channel with id s and the given
         * name. Below API 26 notification channels do not exist, so nothing is done.
         */
        private fun createChannel(name: String, s: String, context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val mChannel = NotificationChannel(s, name, NotificationManager.IMPORTANCE_HIGH)
                mChannel.description = "channelTickDesc"
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        /**
         * Posts if the clock is inside the window and nothing was sent yet, otherwise clears the
         * flag, and in both cases enqueues the next run for the coming 09:05.
         */
        fun scheduleNextNotification(context: Context) {
            val sharedPref =  context.getSharedPreferences(
                "notificator",
                Context.MODE_PRIVATE
            )
              val lastNotifiedDate = sharedPref.getLong("last_notification_date_1", -1)
            val currentDate = Date().time
            // The daily runs all land in the window, so the flag counts only for a notification sent
            // within the last hour, in this window.
            val isSendNotif = sharedPref.getBoolean("is_send_notif_1", false) &&
                currentDate - lastNotifiedDate < 60 * 60 * 1000L
            val c = Calendar.getInstance()
            val hours = c.get(Calendar.HOUR_OF_DAY)
            val minutes = c.get(Calendar.MINUTE)
            // Example: at 09:30 this holds, while at 09:04 or 10:00 it fails and the flag is
            // cleared.
            if (hours == getHour() && minutes >= getMinute() && minutes <= 59) {
                Log.e("LOGI", "111 isSendNotif $isSendNotif")
                if (!isSendNotif) {
                    sendNotificationIfDue(context)
                }

            } else {
                // Outside the window the flag is cleared too.
                sharedPref.edit().putBoolean("is_send_notif_1", false).apply()
            }

            val constraints = Constraints.Builder().build()
                // set leaves the seconds and milliseconds as they are in the current time, so the
                // difference below is close to a whole number of minutes.
                val dueDateCalendar = Calendar.getInstance()
                dueDateCalendar.set(
                    dueDateCalendar[Calendar.YEAR],
                    dueDateCalendar[Calendar.MONTH],
                    dueDateCalendar[Calendar.DAY_OF_MONTH],
                    getHour(),
                    getMinute()
                )

                // Delay until today's slot, or until tomorrow's if today's has already passed
                var timeToPush: Long = (Calendar.getInstance().timeInMillis - dueDateCalendar.timeInMillis)
                // Example: at 10:00 the difference is +55 minutes, giving 86,400,000 − 3,300,000 =
                // 83,100,000 ms (23 h 05 min). At 08:00 it is −65 minutes, giving 3,900,000 ms.
                timeToPush = if (timeToPush > 0) getDayMillis() - timeToPush else Math.abs(timeToPush)
                // A run that lands exactly on the slot waits a full day instead of being enqueued
                // with no delay.
                if (timeToPush == 0L) {
                    timeToPush = 86400000L
                }
                Log.e("LOGI", "111 timeToPush $timeToPush")
                val builder = OneTimeWorkRequest.Builder(NotificationWorker1::class.java)
                builder.setConstraints(constraints).setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                val workRequest: OneTimeWorkRequest = builder.build()
                // APPEND places the new request after any unfinished work under this name, so a
                // request enqueued while this worker is still running starts only after it
                // finishes.
                WorkManager.getInstance()
                    .enqueueUniqueWork("workerNotification1", ExistingWorkPolicy.APPEND, workRequest)

        }

     /**
      * Posts the cleaning notification when the clock is in the window and no send was recorded in
      * the past hour. The timestamp and flag are written before posting, and apply updates the
      * in-memory preferences at once, so any check later in the same run already sees them.
      */
     fun sendNotificationIfDue(context: Context) {
         Log.e("LOGI", "Send notif 111")

         val sharedPref = context.getSharedPreferences(
             "notificator",
             Context.MODE_PRIVATE
         )
         val lastNotifiedDate = sharedPref.getLong("last_notification_date_1", -1)
         val isSendNotif = sharedPref.getBoolean("is_send_notif_1", false) &&
             Date().time - lastNotifiedDate < 60 * 60 * 1000L
         val currentDate = Date().time
         val c = Calendar.getInstance()
         val hours = c.get(Calendar.HOUR_OF_DAY)
         val minutes = c.get(Calendar.MINUTE)
         if (hours == getHour() && minutes >= getMinute() &&
             minutes <= 59
         ) {
             if (!isSendNotif) {
                 sharedPref.edit().putLong("last_notification_date_1", currentDate)
                     .apply()
                 sharedPref.edit().putBoolean("is_send_notif_1", true)
                     .apply()
                 showNotification("clean_not", context)
             }
         }
         }


        /**
         * Returned as Int, and Kotlin widens it to Long in the delay arithmetic above.
         */
        fun getDayMillis(): Int {
            return dayMillis
        }

        fun getHour(): Int {
            return hour
        }

        fun getMinute(): Int {
            return minute
        }
    }

}
