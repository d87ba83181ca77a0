package com.jalderix.services

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalderix.R
import com.jalderix.receivers.NotificationActionReceiver
import com.jalderix.receivers.PowerConnectedReceiver
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Locale

class ForegroundService : Service() {
    private lateinit var mRemoteViews: RemoteViews
    private lateinit var mPrefs : SharedPreferences
    private lateinit var clipboardManager : ClipboardManager
    private lateinit var clipListener : ClipboardManager.OnPrimaryClipChangedListener
    private lateinit var powerReceiver : PowerConnectedReceiver

    override fun onCreate() {
        mPrefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The language code comes from the key the Flutter side writes. An empty value keeps the
        // system locale.
        val dtLang = mPrefs.getString("flutter.current_lang", "")!!
        if (dtLang.isNotEmpty()){
            applyLocale(Locale(dtLang),this)
        }
        super.onCreate()
        registerPowerReceiver()
        setupClipboardListener()
        super.onCreate()
    }

    fun updateNotification() {
        createForegroundChannel()
        println()

        // From Q onward the layout without the clip view is used, so any view ids set below must
        // exist in both layouts.
        mRemoteViews = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RemoteViews(packageName, R.layout.notification_view_and_badge)

        } else {
            RemoteViews(packageName, R.layout.notification_view_with_clip_and_badge)

        }

        //Clipboard Badge
        val clipContent = mPrefs.getString("flutter.history_clipboard", "")!!
        val clipLength: Int = if (clipContent.isNotEmpty()) {
            // The stored history is a 40-character prefix followed by a Base64 serialized list, so
            // only the part after the prefix is decoded. A stored value shorter than 40 characters
            // throws here.
            val encodedHistory = clipContent.substring(40)
            val iteratorList = decodeHistory(encodedHistory)!!
            iteratorList.size
        } else {
            0
        }

        if (clipLength > 0) {
            mRemoteViews.setViewVisibility(R.id.clipboardBadgeText, View.VISIBLE)
            mRemoteViews.setTextViewText(R.id.clipboardBadgeText, clipLength.toString())
        } else {
            mRemoteViews.setViewVisibility(R.id.clipboardBadgeText, View.GONE)
        }

        //Clean badge
        val cleanAction = Intent(this, NotificationActionReceiver::class.java)
            .setAction("clean_not")
        // Every PendingIntent here uses request code 0 and flags 0. They stay distinct only
        // because each Intent has a different action. Two buttons with the same action would share
        // one PendingIntent.
        val clearPIntent =
            PendingIntent.getBroadcast(this, 0, cleanAction, 0)
        if (ServiceFlags.isCleanActive()) {
            mRemoteViews.setViewVisibility(R.id.cleanBadge, View.VISIBLE)
        } else {
            mRemoteViews.setViewVisibility(R.id.cleanBadge, View.GONE)
        }
        mRemoteViews.setOnClickPendingIntent(R.id.cleanAction, clearPIntent)

        //Settings action
        val profileAction = Intent(this, NotificationActionReceiver::class.java)
            .setAction("profile_not")
        val profilePIntent =
            PendingIntent.getBroadcast(this, 0, profileAction, 0)
        mRemoteViews.setOnClickPendingIntent(R.id.settingsAction, profilePIntent)

        //Boost badge
        if (ServiceFlags.isBoostActive()) {
            mRemoteViews.setViewVisibility(R.id.boostBadge, View.VISIBLE)
        } else {
            mRemoteViews.setViewVisibility(R.id.boostBadge, View.GONE)
        }
        val boostAction = Intent(this, NotificationActionReceiver::class.java)
            .setAction("boost")
        val boostPIntent =
            PendingIntent.getBroadcast(this, 0, boostAction, 0)
        mRemoteViews.setOnClickPendingIntent(R.id.boostAction, boostPIntent)

        //Cooler badge
        if (ServiceFlags.isCoolerActive()) {
            mRemoteViews.setViewVisibility(R.id.coolerBadge, View.VISIBLE)
        } else {
            mRemoteViews.setViewVisibility(R.id.coolerBadge, View.GONE)
        }
        val coolerAction = Intent(this, NotificationActionReceiver::class.java)
            .setAction("cooler")
        val coolerPIntent =
            PendingIntent.getBroadcast(this, 0, coolerAction, 0)
        mRemoteViews.setOnClickPendingIntent(R.id.coolerAction, coolerPIntent)

        //Battery badge
        if (ServiceFlags.isBatteryActive()) {
            mRemoteViews.setViewVisibility(R.id.batteryBadge, View.VISIBLE)
        } else {
            mRemoteViews.setViewVisibility(R.id.batteryBadge, View.GONE)
        }
        val batteryAction = Intent(this, NotificationActionReceiver::class.java)
            .setAction("battery")
        val batteryPIntent =
            PendingIntent.getBroadcast(this, 0, batteryAction, 0)
        mRemoteViews.setOnClickPendingIntent(R.id.batteryAction, batteryPIntent)

        //Clipboard
        val clipboardAction = Intent(this, NotificationActionReceiver::class.java)
            .setAction("clipboard")
        val clipboardPIntent =
            PendingIntent.getBroadcast(this, 0, clipboardAction, 0)
        mRemoteViews.setOnClickPendingIntent(R.id.clipboardAction, clipboardPIntent)

        // The channel id must match the one created in createForegroundChannel. On API 26 and
        // above, a notification on a channel that does not exist is not shown.
        val notification: Notification = NotificationCompat.Builder(this, "ForegroundServiceChannel")
            .setContentText("")
            .setContentTitle("")
            .setSmallIcon(R.mipmap.launcher_icon)
            .setCustomContentView(mRemoteViews)
            .setGroup("false")
            .setGroupSummary(false)
            .setOngoing(true)
            .setAutoCancel(false)
            .setNumber(32)
            .build()

        // Each refresh reuses id 1, so the ongoing notification is replaced rather than
        // duplicated.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val configBuilder = YandexMetricaConfig
            .newConfigBuilder("YOUR_APPMETRICA_API_KEY")
        val config = configBuilder.build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this.application)

        updateNotification()

        // The service is not recreated after the process is killed, so the clipboard listener and
        // the power receiver registered in onCreate are gone until the service is started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(clipListener)
        unregisterReceiver(powerReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun setupClipboardListener() {
        clipboardManager =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // onDestroy removes the listener again.
        clipListener = object : ClipboardManager.OnPrimaryClipChangedListener {
            // When the clip board has new data...
            override fun onPrimaryClipChanged() {
                // Only the first clip item is read. A missing clip or text counts as empty and is
                // not stored.
                val text = clipboardManager.primaryClip?.getItemAt(0)?.text?.toString().orEmpty().trim()
                if(text.isEmpty()){
                    return
                }
                saveToHistory(text)
                showClipboardNotification(text)
            }
        }
        clipboardManager.addPrimaryClipChangedListener(clipListener)
    }

    /**
     * The clip notifications use a separate high-importance channel. Creating a channel that
     * already exists does not change its importance after the user has seen it.
     */
    private fun createClipChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "700",
                "ChannelClip",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * The foreground notification uses low importance so it shows without sound. The call is
     * repeated on every refresh, and creating an existing channel has no effect.
     */
    private fun createForegroundChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "ForegroundServiceChannel",
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Reads a Java-serialized List from Base64 text. A missing class is rethrown as IOException,
     * so callers see a single exception type for unreadable history.
     */
    private fun decodeHistory(encoded: String): List<String?>? {
        try {
            ObjectInputStream(
                ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT))
            ).use { ois -> return ois.readObject() as List<String?> }
        } catch (ex: ClassNotFoundException) {
            throw IOException(ex)
        }
    }

    /**
     * Writes the list with Java serialization and returns it as Base64 without the 40-character
     * prefix, which the caller adds.
     */
    private fun encodeHistory(history: MutableList<String>): String {
        val baos = ByteArrayOutputStream()
        ObjectOutputStream(baos).use { ois ->
            ois.writeObject(history)
            // Flushes before reading the buffer so that all block data written by the stream is in
            // the byte array.
            ois.flush()
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }
    }

    private fun isAppInBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = am.runningAppProcesses.orEmpty()
        for (processInfo in runningAppProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in processInfo.pkgList) {
                    if (activeProcess == context.packageName) {
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun registerPowerReceiver(){
        // The system sends this broadcast when external power is connected.
        val intentFilter = IntentFilter("android.intent.action.ACTION_POWER_CONNECTED")
        powerReceiver = PowerConnectedReceiver()
        // create an instance of receiver and register it to receive "action_power_connected"
        this.registerReceiver(powerReceiver,intentFilter)
    }

    private fun saveToHistory(clipContent : String){
        // Empty clips still refresh the notification but never reach the stored history.
        if(clipContent.isEmpty()){
            updateNotification()
            return
        }
        val iteratorList: MutableList<String> = ArrayList()

        val clipContentEntry = mPrefs.getString("flutter.history_clipboard", "")!!

        if(clipContentEntry.isNotEmpty()) {
            // The stored value is a fixed 40-character prefix followed by Base64 text, so the
            // first 40 characters are dropped before decoding.
            val clipList = clipContentEntry.substring(40)
            iteratorList.addAll(decodeHistory(clipList) as MutableList<String>)
        }
        // A clip already in the history is neither moved to the front nor stored again, and the
        // notification is not refreshed.
        if (iteratorList.contains(clipContent)) {
            return
        }
        iteratorList.add(0, clipContent)

        // The history holds at most 20 entries. Each call adds one entry, so dropping the single
        // oldest one at the end keeps the size at 20.
        if(iteratorList.size > 20){
            iteratorList.removeAt(iteratorList.lastIndex)
        }

        val prefsEditor = mPrefs.edit()
        // The prefix written here must stay exactly 40 characters long, because both readers of
        // this key strip it with substring(40).
        prefsEditor.putString("flutter.history_clipboard", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".plus(encodeHistory(
            iteratorList
        )))
        prefsEditor.apply()

        updateNotification()
    }

    private fun applyLocale(locale: Locale , context: Context) {
        Locale.setDefault(locale)
        val newConfig = Configuration()
        newConfig.setLocale(locale)
        context.resources.updateConfiguration(newConfig, null)
    }

    private fun showClipboardNotification(text : String){
        if(isAppInBackground(this)) {
            createClipChannel()
            val clipboardAction = Intent(this, NotificationActionReceiver::class.java)
                .setAction("clipboard")
            val pendingIntent =
                PendingIntent.getBroadcast(
                    this,
                    0,
                    clipboardAction,
                    0
                )
            val mBuilder = NotificationCompat.Builder(this, "700")
                .setContentTitle(text)
                .setContentText(getString(R.string.clipboard_updated))
                .setSmallIcon(R.mipmap.launcher_icon)
                .setAutoCancel(true)
                .setGroup("false")
                .setGroupSummary(false)
                .setContentIntent(pendingIntent)
                .setNumber(35)
            val notificationManager =
                NotificationManagerCompat.from(this)
            // Fixed id 700 means each new clip replaces the previous clip notification.
            notificationManager.notify(700, mBuilder.build())
        }
    }

}
