/*
 * Stores the requested start page in the Flutter plugin's shared preferences, then launches
 * MainActivity as a fresh task so the Flutter side can read which page to show.
 */
package com.jalderix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class StartPageLauncher {
    public static final void launchStartPage(Context context, String type) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        Intent launchIntent = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Combined with NEW_TASK, this clears any existing activities in the target task before
        // MainActivity starts.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        SharedPreferences.Editor editor = prefs.edit();
        // The "flutter." prefix is how the Flutter shared_preferences plugin names its keys, so
        // Dart code reads this value as "startPage".
        editor.putString("flutter.startPage", type);
        editor.apply();
        context.startActivity(launchIntent);
    }
}
