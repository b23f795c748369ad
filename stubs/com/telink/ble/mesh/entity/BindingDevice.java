// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.entity;

import com.telink.ble.mesh.core.access.BindingBearer;

/** A provisioned node to bind the app key to; binding fills in its composition data. */
public class BindingDevice {
    public final int meshAddress, appKeyIndex;
    public final byte[] deviceUUID;
    private boolean defaultBound;
    private BindingBearer bearer = BindingBearer.Flex;
    private CompositionData compositionData;

    public BindingDevice(int meshAddress, byte[] deviceUUID, int appKeyIndex) {
        this.meshAddress = meshAddress;
        this.deviceUUID = deviceUUID;
        this.appKeyIndex = appKeyIndex;
    }

    /** Default bound: the composition data is known beforehand and is not read from the node. */
    public boolean isDefaultBound() { return defaultBound; }
    public void setDefaultBound(boolean defaultBound) { this.defaultBound = defaultBound; }
    public BindingBearer getBearer() { return bearer; }
    public void setBearer(BindingBearer bearer) { this.bearer = bearer; }
    public CompositionData getCompositionData() { return compositionData; }
    public void setCompositionData(CompositionData compositionData) { this.compositionData = compositionData; }
}
