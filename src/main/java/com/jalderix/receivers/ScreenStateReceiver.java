/*
 * Reschedules all four notification workers on every broadcast it receives, without checking the
 * action. App registers it for SCREEN_ON and SCREEN_OFF, so each screen toggle runs all four
 * scheduling calls.
 */
package com.jalderix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.NotificationWorker1;
import unnamed.NotificationWorker2;
import unnamed.NotificationWorker3;
import unnamed.NotificationWorker4;

public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationWorker1.Companion.scheduleWork(context);
        NotificationWorker2.Companion.scheduleWork(context);
        NotificationWorker3.NotificationScheduler3.scheduleWork(context);
        NotificationWorker4.NotificationScheduler4.scheduleWork(context);
    }
}
