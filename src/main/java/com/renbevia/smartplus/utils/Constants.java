package com.renbevia.smartplus.utils;

/**
 * App-wide keys and flags. Java, because callers both assign {@code isWorkingWithDevice} as a field
 * and call {@code setWorkingWithDevice}, which Kotlin cannot declare side by side.
 */
public final class Constants {
    /** Intent extras of the room screen: the room's name, its device count, and whether it opens on its device list. */
    public static final String KEY_GROUP = "KEY_GROUP";
    public static final String KEY_DEVICE_COUNT = "KEY_DEVICE_COUNT";
    public static final String KEY_DEVICE_CLICK = "KEY_DEVICE_CLICK";

    /** The cloud's "power" values. */
    public static final boolean KEY_SWITCH_ON = true;
    public static final boolean KEY_SWITCH_OFF = false;

    /** True while a screen provisions or updates a device, so leaving the screen asks first. */
    public static volatile boolean isWorkingWithDevice = false;

    /** True while the add-device screen is open. */
    public static volatile boolean isOnAddDeviceScreen = false;

    private Constants() {
    }

    public static void setWorkingWithDevice(boolean working) {
        isWorkingWithDevice = working;
    }

    public static void setOnAddDeviceScreen(boolean onScreen) {
        isOnAddDeviceScreen = onScreen;
    }
}
