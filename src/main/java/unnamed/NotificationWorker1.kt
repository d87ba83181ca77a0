/*
 * Posts a daily "clean_not" notification at 9:05 through a WorkManager chain that renews itself.
 * scheduleWork notifies if the clock is in the 9:05–9:59 window and nothing was sent in the last
 * hour, and otherwise clears the sent flag. It then enqueues a one-time run of this worker,
 * delayed until the next 9:05. Each doWork notifies if due and calls scheduleWork again, which
 * queues the next day. The last send time and the sent flag live in the "notificator" preferences
 * under keys ending in 1.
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

class NotificationWorker1(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    companion object {
        /**
         * hour and minute open the send window, which runs to the end of that hour, and also set
         * the daily target time; nothing in this file assigns them after startup.
         */
        private var hour: Int = 9
        private var minute: Int = 5
        private var intervalMillis: Int = 24 * 60 * 60 * 1000
        fun getIntervalMillis(): Int {
            return intervalMillis
        }

        fun getHour(): Int {
            return hour
        }

        fun getMinute(): Int {
            return minute
        }

        /**
         * Only this method enqueues the worker, so the chain begins with an outside call to it and
         * then carries on from doWork.
         */
        fun scheduleWork(context: Context) {

            val prefs = context.getSharedPreferences("notificator", Context.MODE_PRIVATE)
            // -1 means nothing was sent yet; now minus -1 is far more than an hour, so the flag
            // then counts as false.
            val lastNotificationMillis = prefs.getLong("last_notification_date_1", -1L)

            val cal = Calendar.getInstance()
            val todayMillis = Date().time


            //когда должна быть отправлена уведомления
            // The daily runs all land in the window, so the flag counts only for a notification sent
            // within the last hour, in this window.
            val isSendNotif = prefs.getBoolean("is_send_notif_1", false) &&
                todayMillis - lastNotificationMillis < 60 * 60 * 1000L
            val h = cal[Calendar.HOUR_OF_DAY]
            val min = cal[Calendar.MINUTE]

            // At 9:30 this branch sends if due; at 8:59 or 10:00 the else branch clears the flag,
            // so the next window starts unsent.
            if (h == getHour() && min >= getMinute() && min <= 59) {
                Log.e("LOGI", "111 isSendNotif $isSendNotif")
                if (!isSendNotif) {
                    sendNotificationIfDue(context)
                }
            } else {
                prefs.edit().putBoolean("is_send_notif_1", false).apply()
            }

            val c = Constraints.Builder()
                .build()

            val cNow = Calendar.getInstance()
            // Today at 9:05, keeping the current seconds and milliseconds, so timeDelay is close
            // to a whole number of minutes away from 9:05.
            cNow.set(cNow.get(Calendar.YEAR), cNow.get(Calendar.MONTH), cNow.get(Calendar.DATE), getHour(), getMinute())
            val timeDelay = Calendar.getInstance().timeInMillis - cNow.timeInMillis
            // т.о. picker будет срабатывать каждые сутки определенное время
            var timeToPush = if (timeDelay>0) {
                getIntervalMillis() - timeDelay
            } else {
                abs(timeDelay)
            }

            // A zero difference would mean no delay at all, so a full day is used instead.
            if (timeDelay == 0L) {
                timeToPush = 24 * 60 * 60 * 1000L
            }
            Log.e("LOGI", "111 timeToPush " + timeToPush.toString())

            val workRequest = OneTimeWorkRequest.Builder(NotificationWorker1::class.java)
                .setConstraints(c)
                .setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                .build()
            // APPEND adds this request after any unfinished work named workerNotification1, so
            // runs of this worker follow one another instead of overlapping.
            WorkManager.getInstance()
                .enqueueUniqueWork("workerNotification1", ExistingWorkPolicy.APPEND, workRequest)
        }

        fun sendNotificationIfDue(context: Context) {
            Log.e("LOGI", "Send notif 111")
            val prefs = context.getSharedPreferences("notificator", Context.MODE_PRIVATE)
            val lastNotificationMillis = prefs.getLong("last_notification_date_1", -1L)
            val isSendNotif = prefs.getBoolean("is_send_notif_1", false) &&
                Date().time - lastNotificationMillis < 60 * 60 * 1000L

            val todayMillis = Date().time

            val cal = Calendar.getInstance()

            // когда должна быть отправлена уведомления
            val h = cal[Calendar.HOUR_OF_DAY]
            val min = cal[Calendar.MINUTE]
            if (h == getHour() && (min >= getMinute() && min <= 59) && !isSendNotif) {
                // apply updates the in-memory values at once, so the scheduleWork call that
                // follows in doWork sees the flag and skips a second notification.
                prefs.edit().putLong("last_notification_date_1", todayMillis).apply()
                prefs.edit().putBoolean("is_send_notif_1", true).apply()
                showNotification("clean_not", context)
            }
        }

        private fun showNotification(initType: String, context: Context) {
            if (initType == "empty") return

            val channelId: String
            val channelName: String
            val notificationId: Int
            // Each named kind picks its own channel, id and layout, sets its ServiceFlags flag and
            // calls startTrackingService when getMainActivity returns an activity; any other value
            // gets channel "0" and sets no flag.
            val notificationLayout: Int = when (initType) {
                "battery" -> {
                    channelId = "502"
                    channelName = "battery"
                    notificationId = 502
                    ServiceFlags.setBatteryActive(true)
                    ServiceFlags.getMainActivity()?.startTrackingService()
                    R.layout.notification_battery
                }

                "clean_not" -> {
                    channelId = "501"
                    channelName = "clean_not"
                    notificationId = 501
                    ServiceFlags.setCleanActive(true)
                    ServiceFlags.getMainActivity()?.startTrackingService()
                    R.layout.notification_clean
                }

                "cooler" -> {
                    channelId = "503"
                    channelName = "cooler"
                    notificationId = 503
                    ServiceFlags.setCoolerActive(true)
                    ServiceFlags.getMainActivity()?.startTrackingService()
                    R.layout.notification_cooler
                }

                "boost" -> {
                    channelId = "504"
                    channelName = "boost"
                    notificationId = 504
                    ServiceFlags.setBoostActive(true)
                    ServiceFlags.getMainActivity()?.startTrackingService()
                    R.layout.notification_boost
                }

                else -> {
                    channelId = "0"
                    channelName = ""
                    notificationId = 0
                    R.layout.notification_clean
                }
            }
            val nActionIntent =
                Intent(context, NotificationActionReceiver::class.java).setAction(initType)
            // All kinds share request code 0, but the action differs for each kind, so each kind
            // gets its own PendingIntent.
            val nAction =
                PendingIntent.getBroadcast(context, 0, nActionIntent, 0)
            val contentView = RemoteViews(context.packageName, notificationLayout)
            // On Android 8 and later the channel has to exist before posting; calling this again
            // with an existing id makes no second channel.
            createChannel(channelName, channelId, context)
            // run returns its last call, and setNumber returns the same Builder, so builder is the
            // configured Builder.
            val builder = NotificationCompat.Builder(context, channelId).run {
                setContentTitle("")
                setContentText("")
                setGroupSummary(false)
                setSmallIcon(R.mipmap.launcher_icon)
                setContent(contentView)
                setAutoCancel(true)
                setVibrate(longArrayOf(1000, 1000))
                setGroup("false")
                setGroupSummary(false)
                setContentIntent(nAction)
                setNumber(34)
            }
            NotificationManagerCompat.from(context).run {
                // Posting id 501 again replaces the earlier "clean_not" notification instead of
                // adding another.
                notify(notificationId, builder.build())
            }
        }

        private fun createChannel(
            name: String,
            id: String,
            context: Context
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "channelTickDesc"
                    }
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Always reports success, so WorkManager does not retry this run; the next run comes only from
     * the request that scheduleWork enqueues.
     */
    override fun doWork(): Result {
        sendNotificationIfDue(applicationContext)
        Log.e("LOGI", "do WORK 111")
        scheduleWork(applicationContext)
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }
}
