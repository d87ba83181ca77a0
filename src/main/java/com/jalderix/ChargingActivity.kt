/*
 * Shows a screen of live battery details and keeps it current with a battery-changed broadcast
 * receiver. onCreate binds the views and then registers the receiver. On each broadcast the
 * receiver reads the intent extras and BatteryManager, turns them into display strings and writes
 * them into the views. The views and batteryLevel are state shared by the activity and the
 * receiver, and batteryLevel carries the level from the text step to the icon step. onDestroy
 * unregisters the receiver, and the two buttons either close the screen or report an analytics
 * event and open the start page.
 */
package com.jalderix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.yandex.metrica.YandexMetrica

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ChargingActivity : AppCompatActivity() {

    private lateinit var textBatteryLevel: TextView
    private lateinit var textBatteryHealth: TextView
    private lateinit var textBatteryTemp: TextView
    private lateinit var textBatteryStatusCharging: TextView
    private lateinit var textBatteryVoltage: TextView
    private lateinit var textBatteryType: TextView
    private lateinit var textTimeStartCharging: TextView
    private lateinit var textRemainingCharging: TextView
    private lateinit var textRandomApps: TextView

    private lateinit var iconBatteryLevel: ImageView

    private lateinit var closeBtn: ImageView
    private lateinit var stopAppsBtn: Button

    /**
     * Holds the last level the receiver saw, so updateBatteryIcon can pick an icon without the
     * intent. It starts at 0, which would show the low icon.
     */
    private var batteryLevel: Int = 0
    private lateinit var batteryManager: BatteryManager


    /**
     * As an inner object of the activity, the receiver calls the activity's getString and views
     * directly. registerReceiver without a handler delivers onReceive on the main thread, so
     * writing to views here is allowed.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The BatteryManager is fetched again on every broadcast, and remainingTimeText is its
            // only reader.
            batteryManager = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Each broadcast overwrites this with the current local time, so it shows the time of
            // the latest battery update, not only the moment charging began.
            textTimeStartCharging.text = currentTime()
            textBatteryHealth.text = healthText(intent)
            textBatteryStatusCharging.text = statusText(intent)
            textRemainingCharging.text = remainingTimeText(batteryManager)
            textBatteryLevel.text = levelText(intent)
            textBatteryTemp.text = temperatureText(intent)
            textBatteryVoltage.text = voltageText(intent)
            textBatteryType.text = technologyText(intent)
            // levelText must run before this call because it sets batteryLevel, which the icon
            // step reads.
            updateBatteryIcon()
            updateAppsText()
        }

        private fun healthText(intent: Intent): String {
            // A missing extra gives -1, which matches no case and shows the unknown text. Cold,
            // dead and unspecified failure share one label, and overheat and over-voltage share
            // another.
            val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            return when (health) {
                BatteryManager.BATTERY_HEALTH_GOOD -> {
                    getString(R.string.status_battery_health_good)
                }
                BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> {
                    getString(R.string.status_battery_health_over)
                }
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE,
                BatteryManager.BATTERY_HEALTH_COLD,
                BatteryManager.BATTERY_HEALTH_DEAD -> {
                    getString(R.string.status_battery_health_dead)
                }
                else -> getString(R.string.status_battery_health_unknown)
            }
        }

        private fun levelText(intent: Intent): String {
            // The raw EXTRA_LEVEL value is shown with a percent sign. An absent extra falls back
            // to 50 and shows "50%".
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50)
            batteryLevel = level
            return "$level%"
        }

        private fun technologyText(intent: Intent): String {
            val extras = intent.extras
            // If the intent has no extras or no technology entry, toString turns the null into the
            // text "null", and that text is shown.
            return extras?.getString(BatteryManager.EXTRA_TECHNOLOGY).toString()
        }

        private fun temperatureText(intent: Intent): String {
            // Integer division drops the fraction, so 287 shows "28 °C". The default of 21 for a
            // missing extra is positive, so it shows "2 °C".
            val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 21)
            // Reported in tenths of a degree; non-positive readings fall back to 31 °C
            return "${(if (temp <= 0) 310 else temp) / 10} \u00b0C"
        }

        private fun voltageText(intent: Intent): String {
            // The voltage is shown as a bare number with no unit. A missing, zero or negative
            // reading becomes 4500.
            val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 4500)
            return (if (voltage <= 0) 4500 else voltage).toString()
        }

        private fun statusText(intent: Intent): String {
            // Only charging, discharging and full get their own label. Any other status, or a
            // missing extra (-1), reuses the unknown health string.
            return when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING -> {
                    "CHARGE"
                }
                BatteryManager.BATTERY_STATUS_DISCHARGING -> {
                    "DISCHARGE"
                }
                BatteryManager.BATTERY_STATUS_FULL -> {
                    "FULL"
                }
                else -> getString(R.string.status_battery_health_unknown)
            }
        }

        private fun currentTime(): String {
            val c: Calendar = Calendar.getInstance()
            val currentTime = c.time
            // "HH:mm" gives 24-hour clock time, for example 14:05, in the device's default locale
            // and time zone.
            return SimpleDateFormat(
                    "HH:mm",
                    Locale.getDefault()
            ).format(currentTime)
        }

        private fun remainingTimeText(batteryManager: BatteryManager): String {
            // computeChargeTimeRemaining exists only from API 28 and returns -1 when no estimate
            // is available, shown as unknown. Older versions use a fixed 10000 ms.
            val chargeTimeMillis = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                batteryManager.computeChargeTimeRemaining()
            } else {
                10000L
            }
            // An estimate of 5,400,000 ms gives "~01:30". The pre-API-28 value of 10000 ms gives
            // "~00:00" because ten seconds is less than one minute.
            if (chargeTimeMillis < 0) return getString(R.string.status_battery_health_unknown)
            val chargeTimeCalendar = Calendar.getInstance().apply {
                timeInMillis = chargeTimeMillis
            }
            // A duration: hours and minutes counted from 0, not a time of day in the local zone.
            val formatted = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(chargeTimeCalendar.time)
            return "~$formatted"
        }

        // 71 and above shows the full icon and 41..70 the middle icon. Every other value shows the
        // low icon.
        private fun updateBatteryIcon() = when {
            batteryLevel > 70 -> {
                iconBatteryLevel.setImageResource(R.drawable.ic_battery_level_full)
            }
            batteryLevel in 41..70 -> {
                iconBatteryLevel.setImageResource(R.drawable.ic_battery_level_middle)
            }
            else -> {
                iconBatteryLevel.setImageResource(R.drawable.ic_battery_level_low)
            }
        }

        private fun updateAppsText() {
            // The number put into the string resource is fixed at 21 on every broadcast. It is not
            // computed from any app list.
            textRandomApps.text = getString(R.string.battery_apps_not_optimized, 21)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_charging)

        textBatteryLevel = findViewById(R.id.tv_level_battery)
        textBatteryHealth = findViewById(R.id.current_health_battery)
        textBatteryTemp = findViewById(R.id.current_temp)
        textBatteryStatusCharging = findViewById(R.id.current_status_charging)
        textBatteryVoltage = findViewById(R.id.current_voltage)
        textBatteryType = findViewById(R.id.current_type)
        textTimeStartCharging = findViewById(R.id.current_charging_start)
        textRemainingCharging = findViewById(R.id.current_remain_charging)
        iconBatteryLevel = findViewById(R.id.icon_battery_level)
        closeBtn = findViewById(R.id.btn_close)
        stopAppsBtn = findViewById(R.id.btn_stop_apps)
        textRandomApps = findViewById(R.id.tv_apps_not_optimized)

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // intent at once and fills the screen without waiting. This must stay after the
        // findViewById calls because onReceive writes to the lateinit views. onDestroy unregisters it.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // finish() leads to onDestroy, which unregisters the receiver.
        closeBtn.setOnClickListener {
            finish()
        }
        // The event is reported before the start page opens. This handler does not call finish, so
        // the activity is not closed here.
        stopAppsBtn.setOnClickListener {
            YandexMetrica.reportEvent("charging dialog, stop button")
            StartPageLauncher.launchStartPage(this, "battery")
        }
    }

    /**
     * This pairs with the single registerReceiver call in onCreate. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two calls must stay
     * matched.
     */
    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        super.onDestroy()
    }
}
