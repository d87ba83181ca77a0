package com.jalderix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DialogScreensTest : AppHost() {
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun checkAppOpensTheAppOnCheckAppAndCloses() {
        val activity = Robolectric.buildActivity(CheckAppActivity::class.java).setup().get()

        activity.click(R.id.btn_goto_app)
        assertEquals(listOf("uninstall app dialog, clean button"), events())
        assertOpened("check_app")

        activity.click(R.id.btn_close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uninstallShowsThePackageOpensJunkFilesAndCloses() {
        val intent = Intent(app, UninstallActivity::class.java).putExtra("package", "org.example.gone")
        val activity = Robolectric.buildActivity(UninstallActivity::class.java, intent).setup().get()
        assertEquals("org.example.gone", activity.text(R.id.label_package))

        activity.click(R.id.btn_goto_app)
        assertEquals(listOf("uninstall app dialog, clean button"), events())
        assertOpened("junkFiles")

        activity.click(R.id.btn_close)
        assertTrue(activity.isFinishing)

        val withoutPackage = Robolectric.buildActivity(UninstallActivity::class.java).setup().get()
        assertEquals("", withoutPackage.text(R.id.label_package))
    }

    private fun battery(vararg extras: Pair<String, Any>) = Intent(Intent.ACTION_BATTERY_CHANGED).apply {
        for ((name, value) in extras) {
            if (value is Int) putExtra(name, value) else putExtra(name, value as String)
        }
    }

    private fun charging(): Activity = Robolectric.buildActivity(ChargingActivity::class.java).setup().get()

    private fun Activity.icon() =
        shadowOf(findViewById<ImageView>(R.id.icon_battery_level)!!.drawable).createdFromResId

    @Test
    fun chargingFillsEveryFieldFromTheBatteryAndOpensBattery() {
        app.sendStickyBroadcast(battery(
            BatteryManager.EXTRA_LEVEL to 85, BatteryManager.EXTRA_HEALTH to BatteryManager.BATTERY_HEALTH_GOOD,
            BatteryManager.EXTRA_TEMPERATURE to 285, BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.EXTRA_VOLTAGE to 4123, BatteryManager.EXTRA_TECHNOLOGY to "Li-ion",
        ))
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
        val before = clock.format(Date())
        val activity = charging()
        idle()

        assertEquals("85%", activity.text(R.id.tv_level_battery))
        assertEquals("Good", activity.text(R.id.current_health_battery))
        assertEquals("28 \u00b0C", activity.text(R.id.current_temp))
        assertEquals("CHARGE", activity.text(R.id.current_status_charging))
        assertEquals("4123", activity.text(R.id.current_voltage))
        assertEquals("Li-ion", activity.text(R.id.current_type))
        assertTrue(activity.text(R.id.current_charging_start) in setOf(before, clock.format(Date())))
        assertTrue(activity.text(R.id.current_remain_charging).matches(Regex("~\\d\\d:\\d\\d")))
        assertEquals(R.drawable.ic_battery_level_full, activity.icon())
        assertEquals("21 apps are not optimized for battery", activity.text(R.id.tv_apps_not_optimized))

        activity.click(R.id.btn_stop_apps)
        assertEquals(listOf("charging dialog, stop button"), events())
        assertOpened("battery")

        activity.click(R.id.btn_close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chargingHealthStatusAndIconBranches() {
        val activity = charging()
        fun show(level: Int, health: Int, status: Int) {
            app.sendBroadcast(battery(
                BatteryManager.EXTRA_LEVEL to level, BatteryManager.EXTRA_HEALTH to health, BatteryManager.EXTRA_STATUS to status,
            ))
            idle()
        }
        fun assertShows(health: String, status: String, icon: Int) {
            assertEquals(health, activity.text(R.id.current_health_battery))
            assertEquals(status, activity.text(R.id.current_status_charging))
            assertEquals(icon, activity.icon())
        }

        show(71, BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_STATUS_FULL)
        assertShows("Overheated", "FULL", R.drawable.ic_battery_level_full)
        show(70, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertShows("Overheated", "DISCHARGE", R.drawable.ic_battery_level_middle)
        show(41, BatteryManager.BATTERY_HEALTH_COLD, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
        assertShows("Dead", "Unknown", R.drawable.ic_battery_level_middle)
        show(40, BatteryManager.BATTERY_HEALTH_DEAD, BatteryManager.BATTERY_STATUS_CHARGING)
        assertShows("Dead", "CHARGE", R.drawable.ic_battery_level_low)
        show(5, BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, BatteryManager.BATTERY_STATUS_UNKNOWN)
        assertShows("Dead", "Unknown", R.drawable.ic_battery_level_low)
        show(100, BatteryManager.BATTERY_HEALTH_UNKNOWN, BatteryManager.BATTERY_STATUS_CHARGING)
        assertShows("Unknown", "CHARGE", R.drawable.ic_battery_level_full)
    }

    @Test
    fun chargingShowsTheRemainingTimeAsADurationAndStopsListeningWhenClosed() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        try {
            val batteryManager = shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            batteryManager.setChargeTimeRemaining(13 * 60 * 60_000L + 30 * 60_000L)
            val controller = Robolectric.buildActivity(ChargingActivity::class.java).setup()
            val activity = controller.get()
            app.sendBroadcast(battery(BatteryManager.EXTRA_LEVEL to 60))
            idle()
            assertEquals("~13:30", activity.text(R.id.current_remain_charging))

            batteryManager.setChargeTimeRemaining(-1)
            app.sendBroadcast(battery(BatteryManager.EXTRA_LEVEL to 60))
            idle()
            assertEquals("Unknown", activity.text(R.id.current_remain_charging))

            controller.pause().stop().destroy()
            app.sendBroadcast(battery(BatteryManager.EXTRA_LEVEL to 10))
            idle()
            assertEquals("60%", activity.text(R.id.tv_level_battery))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun chargingFallsBackForMissingOrNonPositiveExtras() {
        val activity = charging()
        app.sendBroadcast(battery())
        idle()
        assertEquals("50%", activity.text(R.id.tv_level_battery))
        assertEquals("Unknown", activity.text(R.id.current_health_battery))
        assertEquals("2 \u00b0C", activity.text(R.id.current_temp))
        assertEquals("Unknown", activity.text(R.id.current_status_charging))
        assertEquals("4500", activity.text(R.id.current_voltage))
        assertEquals("null", activity.text(R.id.current_type))
        assertEquals(R.drawable.ic_battery_level_middle, activity.icon())

        app.sendBroadcast(battery(BatteryManager.EXTRA_TEMPERATURE to 0, BatteryManager.EXTRA_VOLTAGE to -1))
        idle()
        assertEquals("31 \u00b0C", activity.text(R.id.current_temp))
        assertEquals("4500", activity.text(R.id.current_voltage))
    }
}
