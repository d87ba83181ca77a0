/*
 * Posts a daily "battery" notification at 13:05 local time and keeps rescheduling itself through
 * WorkManager. Each run of the worker first tries to notify, then enqueues one more one-time
 * request whose delay points at the next 13:05. The two companion entry points share state in the
 * "notificator" preferences: a sent flag and a last-sent timestamp, which together stop a second
 * post within the same window. notifyIfInWindow has to write those values before scheduleWork
 * reads them, and doWork calls them in that order.
 */
package unnamed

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
import com.jalderix.receivers.NotificationActionReceiver
import com.jalderix.services.ServiceFlags

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.abs

/**
 * Each instance handles one scheduled firing and then chains the next request.
 */
class NotificationWorker3(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Order matters: notifyIfInWindow sets the sent flag first, so the window check inside
     * scheduleWork sees it and does not post twice. The result is always success, so WorkManager
     * never retries a run.
     */
    override fun doWork(): Result {
        NotificationScheduler3.notifyIfInWindow(applicationContext)
        Log.e("LOGI", "do WORK 333")
        NotificationScheduler3.scheduleWork(applicationContext) // Schedule next run
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }

    /**
     * Holds the target time, the posting logic and the rescheduling, shared by every worker
     * instance in the process.
     */
    companion object NotificationScheduler3 {

        /**
         * Target time 13:05; the notify window runs from 13:05 through 13:59.
         */
        private var hour = 13
        private var minute = 5

        /**
         * One day in milliseconds (86,400,000), used to turn a time already passed today into a
         * delay until tomorrow.
         */
        private var interval = 24 * 60 * 60 * 1000

        fun getInterval(): Int {
            return interval
        }

        fun getHour(): Int {
            return hour
        }

        fun getMinute(): Int {
            return minute
        }

        /**
         * Picks the channel, layout and service flag from the action string, then posts a
         * custom-layout notification whose tap broadcasts the same action to
         * NotificationActionReceiver.
         */
        private fun showNotification(action: String, context: Context) {

            // "empty" means there is nothing to show.
            if (action == "empty") return

            // An action matching none of the branches keeps these defaults: channel id 0, an empty
            // channel name and the clean layout.
            var channelId = 0
            var content = R.layout.notification_clean
            var channelName = ""

            if (action == "clean_not") {
                channelName = "clean_not"
                channelId = 501
                ServiceFlags.setCleanActive(true)
                content = R.layout.notification_clean
                // The tracking service starts only when ServiceFlags holds a main activity;
                // otherwise the ?. call does nothing.
                ServiceFlags.getMainActivity()?.startTrackingService()
            }
            else if(action == "boost") {
                channelName = "boost"
                channelId = 504
                ServiceFlags.setBoostActive(true)
                content = R.layout.notification_boost
                ServiceFlags.getMainActivity()?.startTrackingService()
            }
            else if(action == "battery") {
                channelName = "battery"
                channelId = 502
                ServiceFlags.setBatteryActive(true)
                content = R.layout.notification_battery
                ServiceFlags.getMainActivity()?.startTrackingService()
            }
            else if(action == "cooler") {
                channelName = "cooler"
                channelId = 503
                ServiceFlags.setCoolerActive(true)
                content = R.layout.notification_cooler
                ServiceFlags.getMainActivity()?.startTrackingService()
            }

            val actionIntent = Intent(context, NotificationActionReceiver::class.java)
                .setAction(action)
            val actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, 0)
            val remViews =
                RemoteViews(
                    context.packageName,
                    content
                )

            // The channel id is the numeric id as text, e.g. "502" for battery.
            createChannel(channelName, channelId.toString(), context)

            val mBuilder: NotificationCompat.Builder =
                NotificationCompat
                    .Builder(context, channelId.toString())
                    .setContentTitle("")
                    .setContentText("")
                    .setGroupSummary(false)
                    .setSmallIcon(R.mipmap.launcher_icon)
                    .setContent(remViews)
                    .setAutoCancel(true)
                    .setVibrate(longArrayOf(1000, 1000))
                    .setGroup("false")
                    .setGroupSummary(false)
                    .setContentIntent(actionPendingIntent)
                    .setNumber(34)

            val notificationManager = NotificationManagerCompat.from(context)
            // notificationId is a unique int for each notification that you must define
            notificationManager.notify(channelId, mBuilder.build())
        }

        /**
         * Channels exist only from API 26; on older versions nothing is created and
         * NotificationCompat ignores the channel id.
         */
        private fun createChannel(name: String, id: String, context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                lateinit var channel: NotificationChannel
                channel = NotificationChannel(
                    id,
                    name,
                    importance
                )
                channel.description = "channelTickDesc"

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating a channel whose id already exists keeps the user's settings for it, so
                // this can run on every post.
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Runs at the end of every worker run: checks the window once more, clears the sent flag
         * outside it, then enqueues the next run.
         */
        fun scheduleWork(context: Context) {
            val prefs = context.getSharedPreferences("notificator", Context.MODE_PRIVATE)
            // notifyIfInWindow is the one that writes it.
            val lastNotificationDate = prefs.getLong("last_notification_date_3", -1)
            val now = Date().time
            // The daily runs all land in the window, so the flag counts only for a notification sent
            // within the last hour, in this window.
            val isSendNotif = prefs.getBoolean("is_send_notif_3", false) &&
                now - lastNotificationDate < 60 * 60 * 1000L

            val cal = Calendar.getInstance()
            val hourNow = cal.get(Calendar.HOUR_OF_DAY)
            val minuteNow = cal.get(Calendar.MINUTE)

            // Inside 13:05–13:59 it posts only if nothing was recorded in the last hour; outside
            // the window the flag is reset so the next day's window starts clear.
            if ((hourNow == hour) && (minuteNow >= minute) && (minuteNow <= 59)) { // Send notif if in needed time
                Log.e("LOGI", "333 isSendNotif " + isSendNotif)
                if (!isSendNotif) notifyIfInWindow(context)
            } else prefs.edit().putBoolean("is_send_notif_3", false).apply()

            val builderConstraints = Constraints.Builder()
            val constraints = builderConstraints.build()

            val scheduledCal = Calendar.getInstance()
            // Reassigning the same year, month and date keeps the target on today; seconds and
            // milliseconds stay those of the current moment.
            scheduledCal[Calendar.YEAR] = scheduledCal[Calendar.YEAR]
            scheduledCal[Calendar.MONTH] = scheduledCal[Calendar.MONTH]
            scheduledCal[Calendar.DATE] = scheduledCal[Calendar.DATE]
            scheduledCal[Calendar.HOUR_OF_DAY] = hour
            scheduledCal[Calendar.MINUTE] = minute

            val currentCal = Calendar.getInstance()

            // Delay until the next occurrence of hour:minute
            var timeToPush = currentCal.timeInMillis - scheduledCal.timeInMillis
            // Example: at 15:00:30 the target 13:05:30 is 6,900,000 ms past, so the delay is
            // 86,400,000 − 6,900,000 = 79,500,000 ms (22 h 5 min); at 10:00:20 the target is
            // 11,100,000 ms ahead and that becomes the delay. A difference of exactly zero falls
            // back to one day.
            timeToPush = when {
                timeToPush > 0 -> {
                    interval - timeToPush
                }
                timeToPush < 0 -> {
                    abs(timeToPush)
                }
                else -> 86_400_000
            }
            Log.e("LOGI", "333 timeToPush " + timeToPush)

            val builder = OneTimeWorkRequest.Builder(NotificationWorker3::class.java)
            builder.setConstraints(constraints)
            builder.setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
            val work = builder.build()
            // APPEND chains this request after any pending or running work under the same unique
            // name instead of replacing it, so the call made from inside doWork does not cancel
            // the worker that is running it.
            WorkManager.getInstance().enqueueUniqueWork("workerNotification3", ExistingWorkPolicy.APPEND, work)
        }

        /**
         * Posts the battery notification only when the clock is in the window and no post was
         * recorded within the last hour; both preference values are written before posting.
         */
        fun notifyIfInWindow(context: Context) {
            Log.e("LOGI", "Send notif 333")
            val prefs = context.getSharedPreferences("notificator", Context.MODE_PRIVATE)
            val lastNotificationDate = prefs.getLong("last_notification_date_3", -1)
            // A flag older than an hour counts as unset, e.g. one left from yesterday when no run
            // outside the window reset it.
            val isSendNotif = prefs.getBoolean("is_send_notif_3", false) &&
                Date().time - lastNotificationDate < 60 * 60 * 1000L
            val now = Date().time

            val cal = Calendar.getInstance()
            val hourNow = cal.get(Calendar.HOUR_OF_DAY)
            val minuteNow = cal.get(Calendar.MINUTE)
            if ((hourNow == hour) && (minuteNow >= minute) && (minuteNow <= 59) && !isSendNotif) {
                // apply() updates the in-memory preferences at once, so a later read in the same
                // process already sees the new values.
                prefs.edit().putLong("last_notification_date_3", now).apply()
                prefs.edit().putBoolean("is_send_notif_3", true).apply()
                showNotification("battery", context)
            }
        }
    }
}
