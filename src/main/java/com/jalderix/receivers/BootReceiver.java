/*
 * On a boot-completion broadcast, starts ForegroundService and schedules the four notification
 * workers. Any other action, a null intent or a null action does nothing.
 */
package com.jalderix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.jalderix.services.ForegroundService;

import unnamed.NotificationWorker1;
import unnamed.NotificationWorker2;
import unnamed.NotificationWorker3;
import unnamed.NotificationWorker4;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * App's runtime filter lists only BOOT_COMPLETED, so these alternative power-on actions match
     * only through a registration that includes them.
     */
    private final String quickBootPowerOnAction;
    private final String htcQuickBootPowerOnAction;

    public BootReceiver() {
        this.quickBootPowerOnAction = "android.intent.action.QUICKBOOT_POWERON";
        this.htcQuickBootPowerOnAction = "com.htc.intent.action.QUICKBOOT_POWERON";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String bootAction = intent != null ? intent.getAction() : null;
        if (bootAction != null) {
            if (bootAction.equals("android.intent.action.BOOT_COMPLETED") || bootAction.equals(this.htcQuickBootPowerOnAction) || bootAction.equals(this.quickBootPowerOnAction)) {
                Intent serviceIntent = new Intent(context, ForegroundService.class);

                // ContextCompat uses startForegroundService on API 26 and later and startService
                // below that; on 26 and later the service must call startForeground promptly or
                // the system stops it.
                ContextCompat.startForegroundService(context.getApplicationContext(), serviceIntent);
                NotificationWorker1.Companion.scheduleWork(context);

                NotificationWorker2.Companion.scheduleWork(context);
                NotificationWorker3.NotificationScheduler3.scheduleWork(context);
                NotificationWorker4.NotificationScheduler4.scheduleWork(context);
            }

        }
    }
}
