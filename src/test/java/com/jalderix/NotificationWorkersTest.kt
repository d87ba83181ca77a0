package com.jalderix

import android.app.NotificationManager
import android.content.Context

import com.jalderix.services.ForegroundService
import com.jalderix.services.ServiceFlags

import java.util.SimpleTimeZone
import java.util.TimeZone

import kotlin.math.abs

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import unnamed.NotificationWorker1
import unnamed.NotificationWorker2
import unnamed.NotificationWorker3
import unnamed.NotificationWorker4

class NotificationWorkersTest : AppHost() {
    private val zone = TimeZone.getDefault()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(notificationManager)
    private val sent = app.getSharedPreferences("notificator", Context.MODE_PRIVATE)

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Makes the local time now hour:30, with the seconds as they are. */
    private fun setClock(hour: Int) {
        val day = 24 * HOUR
        // Kotlin's % keeps the sign of the left side, so adding a day and taking % again gives 0
        // up to a day. For example, hour 9 at 14:10 UTC gives 9:30 − 14:10 = −4:40, which becomes
        // 19:20.
        val offset = ((hour * HOUR + 30 * MINUTE - System.currentTimeMillis() % day) % day + day) % day
        // Offsets over half a day fold back, so 19:20 is set as −4:40.
        TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "test"))
    }

    /** Asserts that the worker has enqueued requests so far, one of them with the delay. */
    private fun assertEnqueued(worker: Int, requests: Int, delay: Long) {
        val specs = enqueued("workerNotification$worker")
        assertEquals(requests, specs.size)
        assertTrue(specs.all { it.workerClassName == "unnamed.NotificationWorker$worker" })
        // Delays are worked out from the clock when the work is enqueued, hence five seconds of
        // slack. On failure the message lists them all.
        assertTrue(specs.map { it.initialDelay }.toString(), specs.any { abs(it.initialDelay - delay) < 5000 })
    }

    /**
     * Inside the window the worker posts once, sets its flag and refreshes the service through the
     * open MainActivity; outside it clears its sent flag and posts nothing. Every run enqueues the next.
     */
    private fun checkWorker(worker: Int, hour: Int, schedule: (Context) -> Unit, id: Int, flag: () -> Boolean) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening MainActivity starts the service as well; clearing it means the next started
        // service must come from the worker.
        shadowOf(app).clearStartedServices()

        setClock(hour)
        schedule(app)
        assertTrue(flag())
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("$id", notifications.getNotification(id).channelId)
        assertTrue(sent.getBoolean("is_send_notif_$worker", false))
        // At 9:30 the next run is 23 h 35 min away, at 9:05 the next day.
        assertEnqueued(worker, 1, 24 * HOUR - 25 * MINUTE)

        // Cleared so that a second post on the same day would show; none may.
        notificationManager.cancelAll()
        schedule(app)
        assertNull(notifications.getNotification(id))

        // the next day's run lands in the window too (worker 4 keeps its date under worker 1's key)
        sent.edit().putLong("last_notification_date_${if (worker == 4) 1 else worker}", System.currentTimeMillis() - 24 * HOUR).apply()
        schedule(app)
        assertEquals("$id", notifications.getNotification(id).channelId)
        notificationManager.cancelAll()

        // An hour earlier, e.g. 8:30 for worker 1, lies outside the window.
        setClock(hour - 1)
        schedule(app)
        assertNull(notifications.getNotification(id))
        // The default is true, so the flag must be stored as false, not just missing.
        assertFalse(sent.getBoolean("is_send_notif_$worker", true))
        // There is one request per run over four runs; 8:30 plus 35 minutes is again 9:05.
        assertEnqueued(worker, 4, 35 * MINUTE)
    }

    @Test
    fun worker1PostsCleanAtNine() =
        checkWorker(1, 9, NotificationWorker1.Companion::scheduleWork, 501, ServiceFlags::isCleanActive)

    @Test
    fun worker2PostsCoolerAtEleven() =
        checkWorker(2, 11, NotificationWorker2.Companion::scheduleWork, 503, ServiceFlags::isCoolerActive)

    @Test
    fun worker3PostsBatteryAtOne() =
        checkWorker(3, 13, NotificationWorker3.NotificationScheduler3::scheduleWork, 502, ServiceFlags::isBatteryActive)

    @Test
    fun worker4PostsBoostAtFour() =
        checkWorker(4, 16, NotificationWorker4.NotificationScheduler4::scheduleWork, 504, ServiceFlags::isBoostActive)

    private companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
    }
}
