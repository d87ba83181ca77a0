/*
 * Application subclass that starts the Flutter loader, activates AppMetrica with activity
 * auto-tracking, initializes WorkManager with a default configuration, and registers receivers for
 * boot and screen on/off broadcasts. All of this runs before the superclass onCreate is called.
 */
package com.jalderix;

import android.content.IntentFilter;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.jalderix.receivers.BootReceiver;
import com.jalderix.receivers.ScreenStateReceiver;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.flutter.FlutterInjector;
import io.flutter.app.FlutterApplication;

public final class App extends FlutterApplication {

    /**
     * Register listener for BOOT_COMPLETED action
     */
    private void registerBootReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.BOOT_COMPLETED");
        registerReceiver(new BootReceiver(), intentFilter);
    }

    /**
     * Register listener for SCREEN_OFF and SCREEN_ON actions
     */
    private void registerScreenReceiver() {
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // receiver works only while the application process is alive.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(new ScreenStateReceiver(), intentFilter);
    }


    @Override public void onCreate() {
        FlutterInjector.instance().flutterLoader().startInitialization(this);


        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
// Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);


// Automatic tracking of user activity.

        YandexMetrica.enableActivityAutoTracking(this);

        registerBootReceiver();
        // WorkManager.initialize may run only once per process; a second call, or one made after
        // default initialization, throws IllegalStateException.
        WorkManager.initialize(this, new Configuration.Builder().build());

        registerScreenReceiver();

        super.onCreate();
    }
}
