package com.jalderix

import android.content.Intent

import androidx.work.WorkManager

import com.jalderix.receivers.BootReceiver
import com.jalderix.receivers.ScreenStateReceiver
import com.yandex.metrica.YandexMetrica

import io.flutter.FlutterInjector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AppTest : AppHost() {
    @Test
    fun startsFlutterAnalyticsReceiversAndWorkManager() {
        assertTrue(app is App)
        assertTrue(FlutterInjector.instance().flutterLoader().initialized())
        val analytics = ShadowLog.getLogsForTag(YandexMetrica.TAG).map { it.msg }
        assertEquals(listOf("activate YOUR_APPMETRICA_API_KEY", "activity auto tracking"), analytics)
        WorkManager.getInstance(app) // throws unless App has initialised it
        val registered = shadowOf(app).registeredReceivers.associate {
            it.broadcastReceiver.javaClass.name to it.intentFilter.actionsIterator().asSequence().toList()
        }
        assertEquals(listOf(Intent.ACTION_BOOT_COMPLETED), registered[BootReceiver::class.java.name])
        assertEquals(listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON), registered[ScreenStateReceiver::class.java.name])

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()

        for (n in 1..4) {
            assertEquals(1, enqueued("workerNotification$n").size)
        }
    }
}
