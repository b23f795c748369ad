// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.entity;

import android.bluetooth.BluetoothDevice;

/** A device seen while scanning, with its advertising record. */
public class AdvertisingDevice {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public AdvertisingDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
