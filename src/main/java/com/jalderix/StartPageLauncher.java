package com.jalderix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Opens MainActivity on a given page by storing that page under "flutter.startPage".
 */
public final class StartPageLauncher {
    public static final void launchStartPage(Context context, String type) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        Intent launchIntent = new Intent(context, MainActivity.class);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when the context is not an Activity.
        launchIntent.addFlags(268435456);
        // 32768 is FLAG_ACTIVITY_CLEAR_TASK; 536870912 is FLAG_ACTIVITY_SINGLE_TOP.
        launchIntent.addFlags(32768);
        launchIntent.addFlags(536870912);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("flutter.startPage", type);
        // apply() writes asynchronously, but the in-memory value is visible right away to readers
        // of the same prefs.
        editor.apply();
        context.startActivity(launchIntent);
    }
}
