// Stand-in for the Telink OTA library, which no registry serves: it updates the simulated bulbs (see SimulatedBulb).
package com.telink.ota.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telink.ble.mesh.foundation.SimulatedBulb;
import com.telink.ota.fundation.OtaSetting;
import com.telink.ota.fundation.StatusCode;
import com.telink.ota.fundation.VersionSetting;

import java.nio.charset.StandardCharsets;

/**
 * A device to update over its OTA service before it is provisioned (a HomeKit bulb over the HomeKit
 * OTA service, a mesh bulb over the mesh one): connect, then startOta. The
 * outcome reaches the DeviceStateCallback on the main looper. With the phone's Bluetooth off there is
 * no link: connecting fails, and an update under way loses its connection.
 */
public class Device {
    public interface DeviceStateCallback {
        void onConnectionStateChange(Device device, int state);

        void onOtaStateChanged(Device device, StatusCode statusCode);

        void onOtaProgressUpdate(int progress);

        void onDeviceVersion(String oldVersion, String cloudVersion);
    }

    private static final long STEP_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceStateCallback deviceStateCallback;
    private SimulatedBulb bulb;

    public Device(Context context) {
    }

    public DeviceStateCallback getDeviceStateCallback() { return deviceStateCallback; }
    public void setDeviceStateCallback(DeviceStateCallback callback) { deviceStateCallback = callback; }

    public void connect(BluetoothDevice device) {
        handler.postDelayed(() -> {
            bulb = BluetoothAdapter.getDefaultAdapter().isEnabled() ? SimulatedBulb.byMac(device.getAddress()) : null;
            deviceStateCallback.onConnectionStateChange(this,
                    bulb == null ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED);
        }, STEP_MS);
    }

    /** Reads the version first when asked to (same version: FAIL_GET_VERSION_NEW), then sends the image. */
    public void startOta(OtaSetting setting, VersionSetting versionSetting) {
        handler.postDelayed(() -> {
            SimulatedBulb target = bulb;
            if (target == null) {
                end(StatusCode.FAIL_UNCONNECTED);
            } else if (!target.telink || target.address != 0 || !(target.homekit != null
                    ? UuidInfo.HOME_KIT_OTA_SERVICE : UuidInfo.OTA_SERVICE_UUID).equals(setting.serviceUUID)) {
                end(StatusCode.NOT_SUPPORT);
            } else {
                if (versionSetting != null) {
                    String old = text(target.read(versionSetting.serviceUUID, versionSetting.characteristicUUID));
                    String cloud = text(versionSetting.versionCode);
                    deviceStateCallback.onDeviceVersion(old, cloud);
                    if (old.equals(cloud)) {
                        end(StatusCode.FAIL_GET_VERSION_NEW);
                        return;
                    }
                }
                for (int progress = 0; progress <= 100; progress += 25) {
                    int p = progress;
                    handler.postDelayed(() -> {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) deviceStateCallback.onOtaProgressUpdate(p);
                        else { // the phone's Bluetooth went off: the link drops
                            stopOta(true);
                            deviceStateCallback.onConnectionStateChange(this, BluetoothProfile.STATE_DISCONNECTED);
                        }
                    }, STEP_MS * (1 + progress / 25));
                }
                handler.postDelayed(() -> end(target.install(setting.firmwareData) ? StatusCode.SUCCESS : StatusCode.FAIL_FIRMWARE_CHECK), STEP_MS * 6);
            }
        }, STEP_MS);
    }

    private void end(StatusCode code) {
        deviceStateCallback.onOtaStateChanged(this, code);
    }

    /** ASCII text up to the first NUL byte. */
    private static String text(byte[] value) {
        if (value == null) return "";
        int end = 0;
        while (end < value.length && value[end] != 0) end++;
        return new String(value, 0, end, StandardCharsets.US_ASCII).trim();
    }

    public void stopOta(boolean disconnect) {
        handler.removeCallbacksAndMessages(null);
        if (disconnect) bulb = null;
    }

    public void clearAll(boolean disconnect) {
        stopOta(disconnect);
    }
}
