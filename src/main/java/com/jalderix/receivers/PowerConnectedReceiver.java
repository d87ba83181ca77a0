/*
 * On ACTION_POWER_CONNECTED, opens ChargingActivity unless the Flutter preference
 * isShowChargeDialog has been set to false. Other actions and null intents are ignored.
 */
package com.jalderix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalderix.ChargingActivity;

public final class PowerConnectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if(action != null) {
            switch(action.hashCode()) {
                case 1019184907:
                    if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                        // Defaults to true, so the charging screen shows until the Flutter side
                        // stores false under this key.
                        boolean showChargeDialog = prefs.getBoolean("flutter.isShowChargeDialog", true);
                        if(showChargeDialog) {
                            Intent chargingIntent = new Intent(context, ChargingActivity.class);
                            // NEW_TASK is required to start an activity from a receiver context,
                            // and CLEAR_TASK clears the target task before ChargingActivity
                            // starts.
                            chargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(chargingIntent);
                        }
                    }
            }
        }

    }
}
