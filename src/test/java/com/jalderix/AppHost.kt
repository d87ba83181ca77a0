package com.jalderix

import android.app.Application
import android.content.Intent
import android.os.Looper

import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec

import com.jalderix.services.ServiceFlags
import com.yandex.metrica.YandexMetrica

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Callable
import java.util.concurrent.Executors

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app as Robolectric starts it from the manifest (App.onCreate has run), and what the tests read of
 * it. Robolectric keeps static state between tests: WorkManager's singleton and ServiceFlags are reset.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun resetStatics() {
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ServiceFlags.setMainActivity(null)
        ServiceFlags.setCleanActive(false)
        ServiceFlags.setCoolerActive(false)
        ServiceFlags.setBatteryActive(false)
        ServiceFlags.setBoostActive(false)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while work goes on on other threads. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }

    /** The events reported to the analytics stand-in. */
    fun events(): List<String> =
        ShadowLog.getLogsForTag(YandexMetrica.TAG).map { it.msg }.filter { it.startsWith("event ") }.map { it.removePrefix("event ") }

    /** Plays the Flutter side: sends one call on the app's channel and waits for the reply. */
    fun call(activity: MainActivity, method: String, arguments: Any? = null): Any? {
        var reply: Any? = NONE
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }
        }
        activity.flutterEngine.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), result)
        idleUntil { reply !== NONE }
        return reply
    }

    fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", 0)

    /** Asserts that the next activity started is MainActivity, opened by StartPageLauncher on the page. */
    fun assertOpened(page: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(flags, intent.flags)
        assertEquals(page, prefs().getString("flutter.startPage", null))
    }

    /** The requests enqueued under a unique work name, oldest first. */
    fun enqueued(name: String): List<WorkSpec> {
        val workManager = WorkManagerImpl.getInstance(app)
        // the task executor is serial: this answers after the enqueues before it
        workManager.getWorkInfosForUniqueWork(name).get()
        // Room refuses queries on the main thread, which the test runs on
        return Executors.newSingleThreadExecutor().submit(Callable {
            val dao = workManager.workDatabase.workSpecDao()
            dao.getWorkSpecIdAndStatesForName(name).map { dao.getWorkSpec(it.id)!! }
        }).get()
    }

    companion object {
        private val NONE = Any()
        val NOT_IMPLEMENTED = Any()
    }
}
