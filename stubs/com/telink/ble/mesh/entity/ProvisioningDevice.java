// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.entity;

import android.bluetooth.BluetoothDevice;

/** A device to provision at a unicast address; provisioning fills in its capability and device key. */
public class ProvisioningDevice {
    public final BluetoothDevice bluetoothDevice;
    public final int unicastAddress;
    private final byte[] deviceUUID;
    private byte[] authValue, deviceKey;
    private boolean autoUseNoOOB;
    private DeviceCapability deviceCapability;

    public ProvisioningDevice(BluetoothDevice bluetoothDevice, byte[] deviceUUID, int unicastAddress) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceUUID = deviceUUID;
        this.unicastAddress = unicastAddress;
    }

    public byte[] getDeviceUUID() { return deviceUUID; }
    public byte[] getAuthValue() { return authValue; }
    public void setAuthValue(byte[] authValue) { this.authValue = authValue; }
    public boolean isAutoUseNoOOB() { return autoUseNoOOB; }
    public void setAutoUseNoOOB(boolean autoUseNoOOB) { this.autoUseNoOOB = autoUseNoOOB; }
    public byte[] getDeviceKey() { return deviceKey; }
    public void setDeviceKey(byte[] deviceKey) { this.deviceKey = deviceKey; }
    public DeviceCapability getDeviceCapability() { return deviceCapability; }
    public void setDeviceCapability(DeviceCapability deviceCapability) { this.deviceCapability = deviceCapability; }
}
