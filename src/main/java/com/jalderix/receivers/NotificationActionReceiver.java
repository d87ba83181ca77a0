/*
 * Handles taps on notification actions. It first closes system dialogs such as the notification
 * shade, then maps the intent action to an analytics event name and a Flutter start page. For four
 * of the actions it also clears the matching ServiceFlags flag, then it reports the event and
 * relaunches MainActivity on that page. Unrecognized actions only trigger the dialog-close
 * broadcast.
 */
package com.jalderix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalderix.StartPageLauncher;
import com.jalderix.services.ServiceFlags;
import com.yandex.metrica.YandexMetrica;

public final class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Sent before the action is checked, so it goes out for every intent, including ones with
        // a null or unknown action.
        context.sendBroadcast((new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS")));
        // Once matched, action is replaced by the analytics event name
        String action = intent.getAction();
        if (action != null) {
            // Set to 1 only when a case's equals check passes; until then startPage stays null and
            // nothing is reported or launched.
            byte matched = 0;
            String startPage = null;
            // Each case label is the hashCode of the string compared inside it; the equals check
            // keeps a different action with the same hash from matching.
            switch (action.hashCode()) {
                case -1354756682:
                    if (action.equals("cooler")) {
                        // Only cooler, clean_not, battery and boost clear a ServiceFlags flag;
                        // clipboard, profile_not, check_app and junkFiles leave the flags
                        // unchanged.
                        ServiceFlags.setCoolerActive(false);
                        action = "notification, click on cooler";
                        startPage = "cooler";
                        matched = 1;
                    }
                    break;
                case -1274264611:
                    if (action.equals("clean_not")) {
                        ServiceFlags.setCleanActive(false);
                        action = "notification, click on clean";
                        startPage = "clean_not";
                        matched = 1;
                    }
                    break;
                case -1600397930:
                    if (action.equals("clipboard")) {
                        action = "notification, click on clipboard";
                        startPage = "clipboard";
                        matched = 1;
                    }
                    break;
                case -331239923:
                    if (action.equals("battery")) {
                        ServiceFlags.setBatteryActive(false);
                        action = "notification, click on battery";
                        startPage = "battery";
                        matched = 1;
                    }
                    break;
                case 93922211:
                    if (action.equals("boost")) {
                        ServiceFlags.setBoostActive(false);
                        action = "notification, click on boost";
                        startPage = "boost";
                        matched = 1;
                    }
                    break;
                case 178022205:
                    if (action.equals("profile_not")) {
                        action = "notification, click on settings";
                        startPage = "profile_not";
                        matched = 1;
                    }
                    break;
                case 398903914:
                    if (action.equals("check_app")) {
                        action = "notification, click on check_app";
                        startPage = "check_app";
                        matched = 1;
                    }
                    break;
                case 1406092047:
                    if (action.equals("junkFiles")) {
                        action = "notification, click on clean cache";
                        startPage = "junkFiles";
                        matched = 1;
                    }
            }

            // Example: action "junkFiles" arrives here with the event name "notification, click on
            // clean cache" and opens the "junkFiles" page; "profile_not" reports "notification,
            // click on settings" and opens "profile_not".
            if (matched != 0) {
                YandexMetrica.reportEvent(action);
                StartPageLauncher.launchStartPage(context, startPage);
            }
        }

    }
}
