package com.jalderix

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.jalderix.services.ForegroundService

import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command. Robolectric, the app's host here, creates App from the manifest; this
 * opens MainActivity as the launcher would, plays the Flutter side by sending one call on the channel,
 * starts the service that the activity asked for as Android would, and prints what came back and what
 * the app shows. It asserts nothing.
 */
class StartExample : AppHost() {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // This prints null when the Dart side has stored no start page.
        println("Opened ${activity.javaClass.name}; start page: ${prefs().getString("flutter.startPage", null)}")

        val reply = call(activity, "installedApps")
        println("Channel ${MainActivity.CHANNEL}, installedApps -> $reply")

        // The service is built from the very intent MainActivity started; flags are 0 and the
        // start id is 1.
        val service = Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        val view = notification.contentView.apply(app, FrameLayout(app))
        println("Foreground notification ${shadowOf(service).lastForegroundNotificationId} on channel " +
            "${notification.channelId}: ${texts(view).joinToString(" | ")}")
    }

    private fun texts(view: View): List<String> = when {
        // Only visible views count, so the printout holds what the notification shows.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
