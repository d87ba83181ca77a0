package com.jalderix

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.widget.FrameLayout
import android.widget.TextView

import com.jalderix.receivers.BootReceiver
import com.jalderix.receivers.NotificationActionReceiver
import com.jalderix.services.ForegroundService
import com.jalderix.services.ServiceFlags

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReceiversTest : AppHost() {
    private val workers = (1..4).map { "workerNotification$it" }

    private fun assertServiceStarted() =
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    @Test
    fun bootStartsTheServiceAndSchedulesTheWorkers() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertServiceStarted()
        // Each worker gets one request per boot.
        for (name in workers) assertEquals(1, enqueued(name).size)

        for (action in listOf("android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON")) {
            // Called directly, so only the receiver's own check of the action decides. Both
            // quick-boot actions must start the service each time.
            BootReceiver().onReceive(app, Intent(action))
            assertServiceStarted()
        }
        // Any other action starts nothing and enqueues nothing. The counts stay at 3, from the
        // boot and the two quick boots.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_DREAMING_STARTED))
        assertNull(shadowOf(app).nextStartedService)
        for (name in workers) assertEquals(3, enqueued(name).size)
    }

    @Test
    fun screenOnAndOffRescheduleTheWorkers() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // Each of the two broadcasts enqueues every worker once.
        for (name in workers) assertEquals(2, enqueued(name).size)
    }

    @Test
    fun notificationActionsClearTheirFlagReportAndOpenTheirPage() {
        // Each entry is the action, the event it reports and the flag it clears, with null where
        // it clears none. Note that "clean_not" reports "clean" and "profile_not" reports
        // "settings".
        val actions = listOf(
            Triple("cooler", "cooler", ServiceFlags::isCoolerActive),
            Triple("clean_not", "clean", ServiceFlags::isCleanActive),
            Triple("clipboard", "clipboard", null),
            Triple("battery", "battery", ServiceFlags::isBatteryActive),
            Triple("boost", "boost", ServiceFlags::isBoostActive),
            Triple("profile_not", "settings", null),
            Triple("check_app", "check_app", null),
            Triple("junkFiles", "clean cache", null),
        )
        for ((action, event, flag) in actions) {
            // All four flags are set again each round, so only the action's own flag can be found
            // cleared.
            ServiceFlags.setCoolerActive(true)
            ServiceFlags.setCleanActive(true)
            ServiceFlags.setBatteryActive(true)
            ServiceFlags.setBoostActive(true)
            app.sendBroadcast(Intent(app, NotificationActionReceiver::class.java).setAction(action))
            idle()
            assertEquals("notification, click on $event", events().last())
            assertOpened(action)
            val flags = listOf(ServiceFlags.isCoolerActive(), ServiceFlags.isCleanActive(), ServiceFlags.isBatteryActive(), ServiceFlags.isBoostActive())
            // Three still true means exactly one was cleared, and the next line checks it was this
            // action's.
            assertEquals(if (flag == null) 4 else 3, flags.count { it })
            if (flag != null) assertFalse(flag())
        }

        app.sendBroadcast(Intent(app, NotificationActionReceiver::class.java).setAction("unknown"))
        idle()
        // An unknown action reports nothing, leaving one event per action above, and opens no
        // page.
        assertEquals(8, events().size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun powerConnectedOpensChargingUnlessTurnedOff() {
        Robolectric.buildService(ForegroundService::class.java).create()

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ChargingActivity::class.java.name, intent.component!!.className)
        // This is the exact value, so no other flag may be set. NEW_TASK is required to start an
        // activity from a receiver's context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)

        // Keys written by Flutter's shared_preferences carry the "flutter." prefix; false turns
        // the page off.
        prefs().edit().putBoolean("flutter.isShowChargeDialog", false).apply()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun uninstallPostsTheRemovedPackageOnlyWithTheAppInTheBackground() {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(notificationManager)
        fun removeWith(importance: Int?) {
            // no processes: Android's list is then null
            shadowOf(activityManager).setProcesses(listOfNotNull(importance).map { ActivityManager.RunningAppProcessInfo().apply {
                this.importance = it
                pkgList = arrayOf(app.packageName)
            } })
            // Robolectric's broadcasts skip the data part of a manifest filter: deliver as Android
            // would, to each receiver whose manifest filter matches
            val removed = Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:org.example.gone"))
            for (receiver in app.packageManager.queryBroadcastReceivers(removed, 0)) {
                (Class.forName(receiver.activityInfo.name).newInstance() as BroadcastReceiver).onReceive(app, removed)
            }
        }

        removeWith(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        // With the app in the foreground nothing is posted.
        assertEquals(0, notifications.size())

        removeWith(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        // In the background it posts as id 200 on channel "200" and vibrates.
        val notification = notifications.getNotification(200)
        val view = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("org.example.gone", view.findViewById<TextView>(R.id.uninstall_package)!!.text.toString())
        assertEquals("Removed apps", notificationManager.getNotificationChannel("200").name)
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)

        notificationManager.cancelAll()
        // With no process list the app counts as in the background and posts again.
        removeWith(null)
        assertEquals(1, notifications.size())
    }
}
