/*
 * Tells the user which package was fully removed, but only while no foreground process lists this
 * app. On Android O and later it vibrates, registers a high-importance channel and posts a
 * custom-layout notification. Tapping that notification broadcasts "junkFiles" to
 * NotificationActionReceiver. Below O it instead opens UninstallActivity in a fresh task, with the
 * package name as the "package" extra. onReceive sets channelName first because createChannel
 * reads it.
 */
package com.jalderix.receivers

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.jalderix.R
import com.jalderix.UninstallActivity

class UninstallReceiver : BroadcastReceiver() {
    /**
     * One fixed id, so each new removal notification replaces the previous one instead of
     * stacking.
     */
    private val notificationId = 200
    private val channelId = "200"
    /**
     * Set from resources at the start of onReceive; reading it earlier throws.
     */
    lateinit var channelName: String

    private fun showNotification(context: Context, uninstalledPackageName: String) {
        // This is the action that a tap on the notification delivers to
        // NotificationActionReceiver.
        val intent =
            Intent(context, NotificationActionReceiver::class.java).setAction("junkFiles")
        val notificationActionIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

        // Puts the removed package name into the custom layout that setContent makes the
        // notification body.
        val remoteViews =
            RemoteViews(context.packageName, R.layout.notification_uninstall).apply {
                setTextViewText(
                    R.id.uninstall_package,
                    uninstalledPackageName
                )
            }
        val builder = NotificationCompat.Builder(context, channelId).apply {
            setContentTitle(context.getString(R.string.uninstall_attention))
            setContentText(context.getString(R.string.uninstall_subtitle))
            setSmallIcon(R.mipmap.launcher_icon)
            setOngoing(false)
            setGroup("false")
            setContent(remoteViews)
            setAutoCancel(true)
            setContentIntent(notificationActionIntent)
            setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, builder.build())
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26, so older releases skip this entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            val notifyDesc = "channelTickDesc"
            notificationChannel.description = notifyDesc
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Reports background unless a foreground process lists this package; an empty or null process
     * list counts as background.
     */
    private fun isAppInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Android gives null rather than an empty list when no process runs.
        val runningProcesses = am.runningAppProcesses.orEmpty()
        for (processInfo in runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in processInfo.pkgList) {
                    if (activeProcess == context.packageName) isInBackground = false
                }
            }
        }
        return isInBackground
    }

    private fun vibrate(context: Context) {
        // A missing vibrator service yields null, and the safe calls then skip vibrating.
        val mVib = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 500 ms one-shot at default amplitude; older releases use the plain duration
            // overload below.
            mVib?.vibrate(
                VibrationEffect.createOneShot(
                    500,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            mVib?.vibrate(500)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        channelName = context.getString(R.string.notify_uninstalled_package)
        // While this app is in the foreground, the broadcast is ignored entirely.
        if (isAppInBackground(context)) {
            when (intent?.action) {
                "android.intent.action.PACKAGE_FULLY_REMOVED" -> {
                    // Fallback name kept when the parsing below throws.
                    var uninstalledPackageName = "com.package"
                    try {
                        // Data reads like "package:com.example.app", so index 1 after splitting on
                        // ":" is "com.example.app". Without a ":", get(1) throws and the fallback
                        // stays, while null data gives the text "null".
                        uninstalledPackageName = intent.dataString?.split(":")?.get(1).toString()
                    } catch (e: Exception) {
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrate(context)
                        createChannel(context)
                        showNotification(context, uninstalledPackageName)
                    } else {
                        val uninstallIntent = Intent(context, UninstallActivity::class.java)
                        uninstallIntent.putExtra(
                            "package", uninstalledPackageName
                        )
                        // NEW_TASK is required to start an activity from a receiver's context;
                        // CLEAR_TASK first clears any existing task.
                        uninstallIntent.flags =
                            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(uninstallIntent)
                    }
                }
            }
        }
    }
}
