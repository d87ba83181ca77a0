/*
 * Posts a daily "cooler" notification at 11:05 through a WorkManager chain that keeps renewing
 * itself. scheduleWork calls sendNotificationIfDue when the clock is between 11:05 and 11:59 and
 * nothing went out in the past hour; outside that window it clears the sent flag. Either way it
 * then enqueues one delayed run of this worker for the next 11:05. doWork notifies if due and
 * calls scheduleWork again. State sits in the shared "notificator" preferences under keys ending
 * in 2, and the queued work is named workerNotification2.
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

class NotificationWorker2(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    companion object {
        /**
         * The window opens at hour:minute and closes at the end of that hour, and the same pair is
         * the daily target time; nothing in this file reassigns them.
         */
        private var hour: Int = 11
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
         * The worker is enqueued only here, so an outside call starts the chain and each doWork
         * call extends it.
         */
        fun scheduleWork(context: Context) {
            val prefs = context.getSharedPreferences("notificator", Context.MODE_PRIVATE)
            // -1 stands for no notification yet; the current time minus -1 is far beyond an hour,
            // so the flag is treated as false.
            val lastNotificationMillis = prefs.getLong("last_notification_date_2", -1L)

            val cal = Calendar.getInstance()
            val todayMillis = Date().time


            //когда должна быть отправлена уведомления
            // The daily runs all land in the window, so the flag counts only for a notification sent
            // within the last hour, in this window.
            val isSendNotif = prefs.getBoolean("is_send_notif_2", false) &&
                todayMillis - lastNotificationMillis < 60 * 60 * 1000L
            val h = cal[Calendar.HOUR_OF_DAY]
            val min = cal[Calendar.MINUTE]

            // At 11:30 this branch sends if due; at 10:59 or 12:00 the else branch resets the flag
            // for the next window.
            if (h == getHour() && min >= getMinute() && min <= 59) {
                Log.e("LOGI", "222 isSendNotif $isSendNotif")
                if (!isSendNotif) {
                    sendNotificationIfDue(context)
                }
            } else {
                prefs.edit().putBoolean("is_send_notif_2", false).apply()
            }

            val c = Constraints.Builder()
                .build()

            val cNow = Calendar.getInstance()
            // Today at 11:05, with the seconds and milliseconds of the current moment kept, so
            // timeDelay is close to a whole number of minutes.
            cNow.set(cNow.get(Calendar.YEAR), cNow.get(Calendar.MONTH), cNow.get(Calendar.DATE), getHour(), getMinute())
            val timeDelay = Calendar.getInstance().timeInMillis - cNow.timeInMillis
            // т.о. picker будет срабатывать каждые сутки определенное время
            var timeToPush = if (timeDelay>0) {
                getIntervalMillis() - timeDelay
            } else {
                abs(timeDelay)
            }

            // Without this, an exact zero would enqueue the run with no delay; it waits a full day
            // instead.
            if (timeDelay == 0L) {
                timeToPush = 24 * 60 * 60 * 1000L
            }
            Log.e("LOGI", "222 timeToPush " + timeToPush.toString())

            val workRequest = OneTimeWorkRequest.Builder(NotificationWorker2::class.java)
                .setConstraints(c)
                .setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                .build()
            // With APPEND the new request runs after any unfinished workerNotification2 work, so
            // runs of this worker happen one after another.
            WorkManager.getInstance()
                .enqueueUniqueWork("workerNotification2", ExistingWorkPolicy.APPEND, workRequest)
        }

        fun sendNotificationIfDue(context: Context) {
            Log.e("LOGI", "Send notif 222")
            val prefs = context.getSharedPreferences("notificator", Context.MODE_PRIVATE)
            val lastNotificationMillis = prefs.getLong("last_notification_date_2", -1L)
            val isSendNotif = prefs.getBoolean("is_send_notif_2", false) &&
                Date().time - lastNotificationMillis < 60 * 60 * 1000L

            val todayMillis = Date().time

            val cal = Calendar.getInstance()

            // когда должна быть отправлена уведомления
            val h = cal[Calendar.HOUR_OF_DAY]
            val min = cal[Calendar.MINUTE]
            if (h == getHour() && (min >= getMinute() && min <= 59) && !isSendNotif) {
                // apply changes the in-memory preferences immediately, so the scheduleWork call
                // made next in doWork sees the flag and does not notify twice.
                prefs.edit().putLong("last_notification_date_2", todayMillis).apply()
                prefs.edit().putBoolean("is_send_notif_2", true).apply()
                showNotification("cooler", context)
            }
        }


        private fun showNotification(initType: String, context: Context) {
            if (initType == "empty") return

            val channelId: String
            val channelName: String
            val notificationId: Int
            // Named kinds each get their own channel, id and layout, set their ServiceFlags flag
            // and call startTrackingService if getMainActivity returns an activity; anything else
            // uses channel "0" and sets no flag.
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
            // Request code 0 is the same for every kind, but the action is the kind itself, so
            // different kinds get separate PendingIntents.
            val nAction =
                PendingIntent.getBroadcast(context, 0, nActionIntent, 0)
            val contentView = RemoteViews(context.packageName, notificationLayout)
            // Android 8 and later need the channel before a notification is posted; calling this
            // again for an existing id makes no second channel.
            createChannel(channelName, channelId, context)
            // run yields its last call, and setNumber returns the same Builder, so builder ends up
            // as the configured Builder.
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
                // Posting id 503 again replaces the earlier "cooler" notification rather than
                // stacking a new one.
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
     * The result is always success, so WorkManager never retries this run; the next day's run
     * comes from the request that scheduleWork enqueues.
     */
    override fun doWork(): Result {
        sendNotificationIfDue(applicationContext)
        Log.e("LOGI", "do WORK 222")
        scheduleWork(applicationContext)
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }
}
