// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.telink.ble.mesh.core.ble.GattRequest;
import com.telink.ble.mesh.core.message.MeshMessage;
import com.telink.ble.mesh.core.message.NotificationMessage;
import com.telink.ble.mesh.core.message.config.NodeResetMessage;
import com.telink.ble.mesh.entity.AdvertisingDevice;
import com.telink.ble.mesh.entity.BindingDevice;
import com.telink.ble.mesh.entity.CompositionData;
import com.telink.ble.mesh.entity.DeviceCapability;
import com.telink.ble.mesh.entity.ProvisioningDevice;
import com.telink.ble.mesh.foundation.event.BindingEvent;
import com.telink.ble.mesh.foundation.event.GattConnectionEvent;
import com.telink.ble.mesh.foundation.event.GattNotificationEvent;
import com.telink.ble.mesh.foundation.event.GattOtaEvent;
import com.telink.ble.mesh.foundation.event.MeshEvent;
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent;
import com.telink.ble.mesh.foundation.event.ProvisioningEvent;
import com.telink.ble.mesh.foundation.event.ScanEvent;
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent;
import com.telink.ble.mesh.foundation.parameter.AutoConnectParameters;
import com.telink.ble.mesh.foundation.parameter.BindingParameters;
import com.telink.ble.mesh.foundation.parameter.GattConnectionParameters;
import com.telink.ble.mesh.foundation.parameter.GattOtaParameters;
import com.telink.ble.mesh.foundation.parameter.ProvisioningParameters;
import com.telink.ble.mesh.foundation.parameter.ScanParameters;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The mesh network service, playing the simulated bulbs over the air: every outcome reaches the
 * EventHandler given to init as an event, posted on the main looper a few steps of STEP_MS later.
 */
public class MeshService {
    private static final MeshService INSTANCE = new MeshService();
    private static final long STEP_MS = 100;
    private static final String MESH = "com.telink.ble.mesh.", SIG = "com.telink.sig.mesh.";

    private final Object scanToken = new Object();
    private Handler handler;
    private EventHandler eventHandler;
    private MeshConfiguration config;
    private boolean autoConnect, pauseRequired, paused;
    /** The node the phone is logged in to, the node of the GATT connection, the device being provisioned. */
    private SimulatedBulb proxy, gattBulb, provisioningBulb;
    private ProvisioningDevice provisioning;

    public static MeshService getInstance() { return INSTANCE; }

    /** Starts the service: the bulbs in range are read again, events go to the handler. */
    public void init(Context context, EventHandler eventHandler) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacksAndMessages(null);
        this.eventHandler = eventHandler;
        config = null;
        proxy = gattBulb = provisioningBulb = null;
        provisioning = null;
        autoConnect = pauseRequired = paused = false;
        SimulatedBulb.reload();
    }

    public void clear() {
        idle(false);
        proxy = null;
        eventHandler = null;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void later(long delay, Runnable action) {
        if (handler != null) handler.postDelayed(action, delay);
    }

    private void dispatch(Event<String> event) {
        if (eventHandler != null) eventHandler.onEventHandle(event);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.enable();
    }

    public void setupMeshNetwork(MeshConfiguration configuration) {
        config = configuration;
        if (proxy != null && !proxy.inNetwork(config)) disconnect();
    }

    /** The node's device key is forgotten. */
    public void removeDevice(int meshAddress) {
        if (config != null) config.deviceKeyMap.remove(meshAddress);
    }

    /** Reports each unprovisioned bulb that passes the filters once, then the timeout. */
    public void startScan(ScanParameters parameters) {
        stopScan();
        long delay = STEP_MS;
        for (SimulatedBulb bulb : SimulatedBulb.all()) {
            if (bulb.address != 0 || !passes(parameters.filters)) continue;
            AdvertisingDevice device = new AdvertisingDevice(bulb.device(), bulb.rssi, bulb.advertisingData());
            handler.postDelayed(() -> {
                if (parameters.single) stopScan();
                dispatch(new ScanEvent(this, MESH + "EVENT_TYPE_DEVICE_FOUND", device));
            }, scanToken, delay += STEP_MS);
        }
        handler.postDelayed(() -> dispatch(new ScanEvent(this, MESH + "EVENT_TYPE_SCAN_TIMEOUT", null)),
                scanToken, parameters.getScanTimeout());
    }

    /** Unprovisioned bulbs advertise the Mesh Provisioning service only. */
    private static boolean passes(ScanFilter[] filters) {
        if (filters == null || filters.length == 0) return true;
        for (ScanFilter filter : filters) {
            ParcelUuid uuid = filter.getServiceUuid();
            if (uuid == null || uuid.equals(ParcelUuid.fromString("00001827-0000-1000-8000-00805f9b34fb"))) return true;
        }
        return false;
    }

    public void stopScan() {
        if (handler != null) handler.removeCallbacksAndMessages(scanToken);
    }

    /** @return false while another provisioning runs */
    public boolean startProvisioning(ProvisioningParameters parameters) {
        if (provisioning != null) return false;
        provisioning = parameters.provisioningDevice;
        provisioningBulb = SimulatedBulb.byMac(provisioning.bluetoothDevice.getAddress());
        later(STEP_MS, this::provisioningConnected);
        return true;
    }

    /** Connected and capabilities read: here the flow holds when a pause was asked for. */
    private void provisioningConnected() {
        if (provisioning == null) return;
        SimulatedBulb bulb = provisioningBulb;
        if (bulb == null || !isBluetoothEnabled() || bulb.address != 0 || !Arrays.equals(bulb.uuid, provisioning.getDeviceUUID())) {
            provisioningFailed("device not found");
            return;
        }
        provisioning.setDeviceCapability(new DeviceCapability((byte) bulb.elements.size()));
        if (pauseRequired) {
            paused = true;
            dispatch(new ProvisioningEvent(this, MESH + "EVENT_TYPE_PROVISION_PAUSED", provisioning, "paused"));
        } else {
            later(STEP_MS, this::provisioningComplete);
        }
    }

    public void requirePauseProvision() { pauseRequired = true; }

    public void resumeProvision() {
        pauseRequired = false;
        if (paused) {
            paused = false;
            later(STEP_MS, this::provisioningComplete);
        }
    }

    private void provisioningComplete() {
        ProvisioningDevice device = provisioning;
        if (device == null) return;
        if (config == null) {
            provisioningFailed("no mesh network");
        } else if (device.getAuthValue() == null && !device.isAutoUseNoOOB()) {
            provisioningFailed("no authentication method");
        } else {
            byte[] deviceKey = new byte[16];
            new SecureRandom().nextBytes(deviceKey);
            provisioningBulb.provision(device.unicastAddress, config.networkKey, deviceKey);
            device.setDeviceKey(deviceKey);
            config.deviceKeyMap.put(device.unicastAddress, deviceKey);
            provisioning = null;
            provisioningBulb = null;
            dispatch(new ProvisioningEvent(this, MESH + "EVENT_TYPE_PROVISION_SUCCESS", device, "success"));
        }
    }

    private void provisioningFailed(String desc) {
        ProvisioningDevice device = provisioning;
        provisioning = null;
        provisioningBulb = null;
        dispatch(new ProvisioningEvent(this, MESH + "EVENT_TYPE_PROVISION_FAIL", device, desc));
    }

    /** Reads the version of the device being provisioned (or of the GATT-connected node). */
    public void readVersionCode(GattRequest.Callback callback) {
        GattRequest request = GattRequest.newInstance();
        request.type = GattRequest.RequestType.READ;
        request.tag = "readVersion";
        request.callback = callback;
        SimulatedBulb bulb = provisioningBulb != null ? provisioningBulb : gattBulb;
        later(STEP_MS, () -> {
            if (bulb == null) callback.error(request, "not connected");
            else callback.success(request, bulb.versionValue());
        });
    }

    /** Binds the app key; the node's composition data is read unless it is default bound. */
    public void startBinding(BindingParameters parameters) {
        BindingDevice device = parameters.bindingDevice;
        later(2 * STEP_MS, () -> {
            SimulatedBulb bulb = config == null ? null : node(device.meshAddress);
            byte[] appKey = config == null ? null : config.appKeyMap.get(device.appKeyIndex);
            if (bulb == null || appKey == null || !Arrays.equals(config.deviceKeyMap.get(bulb.address), bulb.deviceKey)) {
                dispatch(new BindingEvent(this, MESH + "EVENT_TYPE_BIND_FAIL", device, "node not found"));
                return;
            }
            bulb.appKey = appKey;
            if (!device.isDefaultBound()) device.setCompositionData(CompositionData.from(bulb.compositionData()));
            if (proxy == null) proxy = bulb; // the bind's connection stays open
            dispatch(new BindingEvent(this, MESH + "EVENT_TYPE_BIND_SUCCESS", device, "success"));
        });
    }

    /** The bulb of the current network whose primary address this is. */
    private SimulatedBulb node(int address) {
        for (SimulatedBulb bulb : SimulatedBulb.all()) if (bulb.inNetwork(config) && bulb.address == address) return bulb;
        return null;
    }

    /** Logs in to a node of the current network in range, now and after each disconnect, until idle. */
    public void autoConnect(AutoConnectParameters parameters) {
        autoConnect = true;
        later(STEP_MS, this::login);
    }

    private void login() {
        if (!autoConnect || proxy != null || config == null) return;
        if (config.deviceKeyMap.isEmpty()) {
            dispatch(new MeshEvent(this, MESH + "MESH_EMPTY", "no node in the mesh"));
            return;
        }
        for (SimulatedBulb bulb : SimulatedBulb.all()) {
            if (bulb.inNetwork(config)) {
                proxy = bulb;
                dispatch(new MeshEvent(this, MESH + "EVENT_TYPE_AUTO_CONNECT_LOGIN", "login"));
                return;
            }
        }
    }

    private void disconnect() {
        proxy = null;
        later(STEP_MS, () -> {
            dispatch(new MeshEvent(this, MESH + "EVENT_TYPE_DISCONNECTED", "disconnected"));
            login();
        });
    }

    /** Stops scanning, provisioning and GATT work; with disconnect also the mesh connection. */
    public void idle(boolean disconnect) {
        autoConnect = false;
        stopScan();
        provisioning = null;
        provisioningBulb = gattBulb = null;
        paused = false;
        if (disconnect && proxy != null) disconnect();
    }

    public boolean isProxyLogin() { return proxy != null; }

    public int getDirectConnectedNodeAddress() { return proxy == null ? 0 : proxy.address; }

    /** The simulated bulbs report no online status, so the project polls on/off instead. */
    public boolean getOnlineStatus() { return false; }

    public String getDeviceBleName() { return gattBulb == null ? null : gattBulb.name; }

    /**
     * Sends through the logged-in node: every bulb of the network the message is for answers with
     * its status (sets too, acknowledged or not: the bulbs publish their changes); a reset node leaves
     * the mesh (and the connection, when it was the proxy).
     *
     * @return false when not logged in
     */
    public boolean sendMeshMessage(MeshMessage message) {
        if (config == null || proxy == null) return false;
        config.sequenceNumber++;
        NetworkInfoUpdateEvent update = new NetworkInfoUpdateEvent(this, MESH + "EVENT_TYPE_NETWORKD_INFO_UPDATE",
                config.sequenceNumber, config.ivIndex);
        later(STEP_MS, () -> dispatch(update));
        for (SimulatedBulb bulb : SimulatedBulb.all()) {
            if (!bulb.inNetwork(config)) continue;
            NotificationMessage answer = bulb.receive(message, config);
            if (answer == null) continue;
            later(STEP_MS, () -> dispatch(new StatusNotificationEvent(this,
                    answer.getStatusMessage().getClass().getName(), answer)));
            if (message instanceof NodeResetMessage) {
                bulb.reset();
                if (bulb == proxy) disconnect();
            }
        }
        return true;
    }

    /** Opens a GATT connection to the node at the filter's mesh address. */
    public void startGattConnection(GattConnectionParameters parameters) {
        later(STEP_MS, () -> {
            gattBulb = config == null ? null : node((Integer) parameters.filter.target);
            dispatch(new GattConnectionEvent(this, SIG + (gattBulb == null ? "CONNECT_FAIL" : "CONNECT_SUCCESS"),
                    gattBulb == null ? "node not found" : "connected"));
        });
    }

    /** Reads, writes and notification set-ups on the GATT-connected node, answered through the request's callback. */
    public boolean sendGattRequest(GattRequest request) {
        SimulatedBulb bulb = gattBulb != null ? gattBulb : provisioningBulb;
        later(STEP_MS / 2, () -> answer(request, bulb));
        return bulb != null;
    }

    private void answer(GattRequest request, SimulatedBulb bulb) {
        if (bulb == null) {
            request.callback.error(request, "not connected");
        } else if (request.type == GattRequest.RequestType.READ) {
            byte[] value = bulb.read(request.serviceUUID, request.characteristicUUID);
            if (value == null) request.callback.error(request, "no such characteristic");
            else request.callback.success(request, value);
        } else if (!bulb.hasUpgradeService(request.serviceUUID, request.characteristicUUID)) {
            request.callback.error(request, "no such characteristic");
        } else if (request.type != GattRequest.RequestType.WRITE) {
            request.callback.success(request, null);
        } else {
            byte[] reply = bulb.writeUpgrade(request.characteristicUUID, request.data);
            if (reply != null && SimulatedBulb.CY_DATA.equals(request.characteristicUUID)) {
                request.callback.error(request, "no download prepared");
                return;
            }
            request.callback.success(request, null);
            if (reply != null) {
                later(STEP_MS / 2, () -> dispatch(new GattNotificationEvent(this, MESH + "EVENT_TYPE_UNEXPECTED_NOTIFY",
                        SimulatedBulb.CY_SERVICE, SimulatedBulb.CY_CONTROL, reply)));
            }
        }
    }

    /** Sends the image to the node in four parts, then it installs the image (T- bulbs only). */
    public void startGattOta(GattOtaParameters parameters) {
        SimulatedBulb bulb = config == null ? null : node((Integer) parameters.filter.target);
        if (bulb == null || !bulb.telink) {
            later(STEP_MS, () -> dispatch(new GattOtaEvent(this, SIG + "OTA_FAIL", 0)));
            return;
        }
        for (int progress = 0; progress <= 100; progress += 25) {
            GattOtaEvent event = new GattOtaEvent(this, SIG + "OTA_PROGRESS", progress);
            later(STEP_MS * (1 + progress / 25), () -> dispatch(event));
        }
        later(STEP_MS * 6, () -> {
            boolean installed = bulb.install(parameters.firmware);
            dispatch(new GattOtaEvent(this, SIG + (installed ? "OTA_SUCCESS" : "OTA_FAIL"), 100));
        });
    }
}
