/*
 * Process-wide static state shared between components: four notification flags, all false until
 * set, and a MainActivity reference. NotificationActionReceiver clears a flag when its
 * notification is tapped. Values live only in memory and are reset when the process restarts.
 */
package com.jalderix.services;

import com.jalderix.MainActivity;

public final class ServiceFlags {
    private static boolean coolerActive;
    private static boolean cleanActive;
    private static boolean batteryActive;
    private static boolean boostActive;
    /**
     * Holds whatever was last passed to setMainActivity, or null if it was never called.
     */
    private static MainActivity mainActivity;

    public static final MainActivity getMainActivity() {
        return mainActivity;
    }

    public static final void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static final boolean isBoostActive() {
        return boostActive;
    }

    public static final void setBoostActive( boolean value) {
        boostActive = value;
    }

    public static final boolean isCoolerActive() {
        return coolerActive;
    }

    public static final void setCoolerActive(boolean value) {
        coolerActive = value;
    }

    public static final boolean isCleanActive() {
        return cleanActive;
    }

    public static final void setCleanActive(boolean value) {
        cleanActive = value;
    }

    public static final boolean isBatteryActive() {
        return batteryActive;
    }

    public static final void setBatteryActive( boolean value) {
        batteryActive = value;
    }
}
