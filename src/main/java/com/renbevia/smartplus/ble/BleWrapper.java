/*
 * Wraps the Android Bluetooth LE adapter to find devices by their advertisements and to report
 * when Bluetooth turns on or off. setUiInitializationCallback has to run first, because it loads
 * the manager and adapter that enabling, the availability check and scanning all read. It also
 * sets the listener that the state receiver reports to. startScanning stores a JSON list of device
 * names and starts a low-latency scan. Each result is then checked by its raw advertisement bytes
 * and its name, and is passed to the HomeKit, mesh or provisioned callbacks. registerBleReceiver
 * and unregisterBleReceiver are called as a pair to follow adapter on/off broadcasts.
 */
package com.renbevia.smartplus.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.renbevia.smartplus.utils.LogUtil;
import com.renbevia.smartplus.utils.Utility;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BleWrapper {
    /**
     * JSON text of device short names, set by startScanning; nameCheck parses it again for every
     * scan result.
     */
    private String mDevicesList = "";

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BleStateChangeReceiver mBleStateReceiver;


    public BleWrapper(Context context) {
        mContext = context;
    }

    /**
     * Fetches the system BluetoothManager once and keeps it for later calls.
     */
    private void initBluetoothManager() {
        if (mBluetoothManager == null)
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Runs only from setUiInitializationCallback, so until then mBluetoothAdapter stays null and
     * isBluetoothEnabled returns false.
     */
    private void initBluetoothAdapter() {
        initBluetoothManager();

        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * The three checks below are independent, so one advertisement can produce a HomeKit callback,
     * a mesh callback and a provisioned callback together.
     */
    private ScanCallback mBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() == null) {
                return;
            }
            String deviceName = result.getScanRecord().getDeviceName();
            // The fallback name is only what the UI sees; the checks below use the raw name, so an
            // unnamed device never passes the HomeKit check and never reaches the mesh or
            // provisioned callbacks.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = "UnKnow";
            }

            if (isHomeKitDevice(result.getScanRecord().getBytes(), result.getScanRecord().getDeviceName()) && mUiBleScanCallback != null) {
                mUiBleScanCallback.onBleDeviceFound(result.getDevice(), deviceName.trim());
            }

            if(isMeshSupportedDevice(result.getScanRecord().getBytes())) {
                List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                // Service data is read only for the first advertised service UUID;
                // getUuidFromByteArray turns its first 16 bytes into the mesh UUID, or into null
                // when there are fewer.
                byte[] serviceData = (serviceUuids != null && !serviceUuids.isEmpty())
                        ? result.getScanRecord().getServiceData(serviceUuids.get(0)) : null;
                Timber.d("meshDevice --> " + result.getScanRecord().getDeviceName());
                Timber.d("meshDevice --> " + getUuidFromByteArray(serviceData));
                UUID meshUuid = getUuidFromByteArray(serviceData);
                if(mUiBleScanCallback != null && meshUuid != null && result.getScanRecord().getDeviceName() != null)
                    mUiBleScanCallback.onMeshDeviceFound(meshUuid, deviceName.trim(), result.getDevice());
            }

            if(isProvisionedSupportedDevice(result.getScanRecord().getBytes())) {
                if(mUiBleScanCallback != null && result.getScanRecord().getDeviceName() != null)
                    mUiBleScanCallback.onProvisionedDeviceFound(deviceName.trim());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            List<BluetoothDevice> devices = new ArrayList<>();
            for (ScanResult result : results) {
                devices.add(result.getDevice());
            }
            if (mUiBleScanCallback != null) {
                mUiBleScanCallback.onBleDevicesBatchResult(devices);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (mUiBleScanCallback != null) {
                mUiBleScanCallback.onScanFailed();
            }
        }
    };

    public void setUiBleScanCallback(BleWrapperUiCallbacks.BleScanCallback uiBleScanCallback) {
        mUiBleScanCallback = uiBleScanCallback;
    }


    /**
     * This is also the step that initializes the adapter, so it must be called before
     * enableBluetooth, isBleHardwareAvailable or startScanning.
     */
    public void setUiInitializationCallback(BleWrapperUiCallbacks.InitializationCallback uiInitializationCallback) {
        initBluetoothAdapter();
        mUiInitializationCallback = uiInitializationCallback;
    }

    private BleWrapperUiCallbacks.InitializationCallback mUiInitializationCallback;

    private BleWrapperUiCallbacks.BleScanCallback mUiBleScanCallback;

    public void enableBluetooth() {
        if (mBluetoothAdapter == null) {
            LogUtil.INSTANCE.e("mBluetoothAdapter is null when enableBluetooth", "BleWrapper",3);
            return;
        }

        mBluetoothAdapter.enable();
    }

    /**
     * When Bluetooth is already off, the initialization callback is told directly instead of
     * through the state receiver.
     */
    public void disableBluetooth() {
        if (isBluetoothEnabled()) {
            if (mBluetoothAdapter == null) {
                LogUtil.INSTANCE.e("mBluetoothAdapter is null when disableBluetooth", "BleWrapper",3);
                return;
            }
            mBluetoothAdapter.disable();
        } else {
            mUiInitializationCallback.onBleDisabled();
        }
    }

    /**
     * Returns true only when the manager, the adapter and the LE system feature are all present;
     * each missing part logs the same message.
     */
    public boolean isBleHardwareAvailable() {
        if (mBluetoothManager == null) {
            Timber.e("Ble Hardware absent");
            return false;
        } else if (mBluetoothAdapter == null) {
            Timber.e("Ble Hardware absent");
            return false;
        } else if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Timber.e("Ble Hardware absent");
            return false;
        }
        return true;
    }

    /**
     * Only logs when Bluetooth is off or the adapter was never initialized; otherwise the device
     * list is saved before the scan starts, so the first results already see it.
     */
    public void startScanning(String devicesList) {

        if (isBluetoothEnabled()) {
            Timber.i("Starting scanning Home-kit devices");
            mDevicesList = devicesList;
            ScanFilter filter1 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(FILTER_UUID_SERVICE_SMART_MESH)).build();
            ScanFilter filter2 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(FILTER_UUID_SERVICE_MESH_PROXY)).build();
            ScanFilter filter3 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(FILTER_UUID_SERVICE_HOMEKIT_PROXY)).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter1);
            filters.add(filter2);
            filters.add(filter3);
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // The scan reports through mBleScanCallback, the same instance that stopScanning
            // passes to stopScan.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings, mBleScanCallback);
        } else {
            Timber.i("Starting scanning Home-kit devices 2");
        }
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothManager != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void stopScanning() {
        Timber.e("stopping scan");
        // With Bluetooth off the adapter has no LE scanner, and no scan runs to stop.
        if (mBluetoothAdapter != null && mBleScanCallback != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            Log.e("CypressEngine", "BleWrapper stopping scan");
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mBleScanCallback);
        }
    }

    /**
     * Needs at least 7 bytes so that indexes 5 and 6 exist.
     */
    private boolean isMeshSupportedDevice(byte[] scanRecord) {

        if (scanRecord == null || scanRecord.length < 7) {
            return false;
        }

        // Bytes 5 and 6 form a little-endian 16-bit value: 0x27 then 0x18 gives 0x1827, the
        // short form of FILTER_UUID_SERVICE_SMART_MESH.
        if (scanRecord[5] == 0x27 && scanRecord[6] == 0x18) {
            Timber.e("This device Supports Mesh");
            return true;
        }

        return false;
    }
    private boolean isProvisionedSupportedDevice(byte[] scanRecord) {

        if (scanRecord == null || scanRecord.length < 7) {
            return false;
        }

        // Same layout: 0x28 then 0x18 gives 0x1828, matching FILTER_UUID_SERVICE_MESH_PROXY.
        if (scanRecord[5] == 0x28 && scanRecord[6] == 0x18) {
            Timber.e("This device Supports Mesh");
            return true;
        }

        return false;
    }


    /**
     * Requires a non-null name, at least 10 bytes and a name match against the device list before
     * any byte is read. Byte 3 must be 0x16 or 0x12, byte 4 must be 0xFF, bytes 5 and 6 must be
     * 0x4C and 0x00, and byte 9 must be 0x01; bytes 7 and 8 are not checked.
     */
    private boolean isHomeKitDevice(byte[] scanRecord, String deviceName) {
        if(deviceName == null)
            return false;
        else if (scanRecord == null || scanRecord.length < 10)
            return false;
        else if (nameCheck(deviceName)) {
            // Each byte is compared as its two-digit hex text, which gives the same result as
            // comparing the bytes: a scanRecord[3] of 0x16 formats to "16 ", exactly as (byte)
            // 0x16 does.
            if ((String.format("%02X ", scanRecord[3]).equals(String.format("%02X ", (byte) 0x16))) ||
                    (String.format("%02X ", scanRecord[3]).equals(String.format("%02X ", (byte) 0x12)))) {
                if (String.format("%02X ", scanRecord[4]).equals(String.format("%02X ", (byte) 0xFF))) {
                    if (String.format("%02X ", scanRecord[5]).equals(String.format("%02X ", (byte) 0x4C))) {
                        if (String.format("%02X ", scanRecord[6]).equals(String.format("%02X ", (byte) 0x00))) {
                            if (String.format("%02X ", scanRecord[9]).equals(String.format("%02X ", (byte) 0x01))) {
                                Timber.e("This device Supports Homekit");
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes all whitespace from the device name and from each list entry, then matches by
     * substring: "Smart Plug 2" becomes "SmartPlug2", which contains the entry "Smart Plug" once
     * that entry becomes "SmartPlug".
     */
    private boolean nameCheck(String deviceName) {
        String name = deviceName.replaceAll("\\s+", "");
        try {
            JSONObject jsonObj = new JSONObject(mDevicesList);
            Map<Integer, String> deviceListMap = Utility.Companion.jsonToMap(jsonObj);
            // Entries are fetched by the keys 0 through size minus one, so the map's keys must run
            // from 0 without gaps.
            for (int i = 0; i < deviceListMap.size(); i++) {
                String shortName = deviceListMap.get(i).replaceAll("\\s+", "");
                if (name.contains(shortName)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // If mDevicesList does not parse as a JSON object, the name counts as no match.
            Timber.i("JSON parsing exception");
        }
        return false;
    }

    /**
     * Reuses one receiver object across registrations; it listens only for adapter state changes.
     */
    public void registerBleReceiver() {
        if (mBleStateReceiver == null) {
            mBleStateReceiver = new BleStateChangeReceiver();
        }

        mContext.registerReceiver(mBleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * The receiver is kept after it is unregistered, so a later registerBleReceiver registers the
     * same object again.
     */
    public void unregisterBleReceiver() {
        if (mBleStateReceiver != null) {
            mContext.unregisterReceiver(mBleStateReceiver);
        }
    }

    public class BleStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;

            // -1 is the fallback when the extra is absent; it matches no case and is ignored, as
            // are the intermediate turning-on and turning-off states.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_ON:
                    mUiInitializationCallback.onBleEnabled();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    mUiInitializationCallback.onBleDisabled();
                    break;
            }
        }
    }

    private static final UUID FILTER_UUID_SERVICE_SMART_MESH = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    private static final UUID FILTER_UUID_SERVICE_MESH_PROXY = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");

    private static final UUID FILTER_UUID_SERVICE_HOMEKIT_PROXY = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * ByteBuffer reads big-endian, so the first 8 bytes become the most significant half and the
     * next 8 the least significant half; bytes past 16 are ignored, and fewer than 16 give null
     * through BufferUnderflowException.
     */
    public static UUID getUuidFromByteArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            long high = bb.getLong();
            long low = bb.getLong();
            return new UUID(high, low);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }
}
