package com.jalderix

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.jalderix.receivers.NotificationActionReceiver
import com.jalderix.services.ForegroundService
import com.jalderix.services.ServiceFlags

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.util.Locale

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ForegroundServiceTest : AppHost() {
    private val locale = Locale.getDefault()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun start(): ForegroundService {
        val intent = Intent(app, ForegroundService::class.java)
        return Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun inFront(front: Boolean) {
        val importance = if (front) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            this.importance = importance
            pkgList = arrayOf(app.packageName)
        }))
    }

    private fun Notification.view(id: Int): View = contentView.apply(app, FrameLayout(app)).findViewById(id)!!

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))

    @Suppress("UNCHECKED_CAST")
    private fun history(): List<String> {
        val stored = prefs().getString("flutter.history_clipboard", "")!!
        val bytes = Base64.decode(stored.substring(40), Base64.DEFAULT)
        return ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as List<String>
    }

    @Test
    fun notificationShowsTheBadgesAnActionEachAndTheLanguage() {
        prefs().edit().putString("flutter.current_lang", "ru").apply()
        ServiceFlags.setCleanActive(true)
        ServiceFlags.setBatteryActive(true)

        val service = start()
        assertEquals("ru", Locale.getDefault().language)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ForegroundServiceChannel", notification.channelId)
        assertEquals(View.VISIBLE, notification.view(R.id.cleanBadge).visibility)
        assertEquals(View.VISIBLE, notification.view(R.id.batteryBadge).visibility)
        assertEquals(View.GONE, notification.view(R.id.boostBadge).visibility)
        assertEquals(View.GONE, notification.view(R.id.coolerBadge).visibility)
        assertEquals(View.GONE, notification.view(R.id.clipboardBadgeText).visibility)
        for (action in listOf("clean_not", "profile_not", "boost", "cooler", "battery", "clipboard")) {
            val intent = Intent(app, NotificationActionReceiver::class.java).setAction(action)
            assertNotNull(action, PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE))
        }
    }

    @Test
    fun aNewClipJoinsTheHistoryAndIsNotified() {
        inFront(false)
        val service = start()

        copy("  first clip ")
        copy("second clip")

        assertEquals(listOf("second clip", "first clip"), history())
        val badge = shadowOf(service).lastForegroundNotification.view(R.id.clipboardBadgeText) as TextView
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("2", badge.text.toString())
        val clip = notifications.getNotification(700)
        assertEquals("second clip", clip.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Saved to the clipboard history", clip.extras.getString(Notification.EXTRA_TEXT))

        // no processes: Android's list is then null
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        copy("third clip")
        assertEquals("third clip", notifications.getNotification(700).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aStoppedServiceNoLongerListensToTheClipboardOrThePower() {
        val intent = Intent(app, ForegroundService::class.java)
        Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).destroy()

        copy("after the stop")
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        assertEquals("", prefs().getString("flutter.history_clipboard", ""))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun historyKeepsTwentySkipsRepeatsAndBlanksAndIsNotNotifiedInFront() {
        inFront(true)
        start()

        for (n in 1..21) copy("clip $n")
        copy("clip 5")
        copy("   ")
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/1")))

        assertEquals((21 downTo 2).map { "clip $it" }, history())
        assertNull(notifications.getNotification(700))
    }
}
