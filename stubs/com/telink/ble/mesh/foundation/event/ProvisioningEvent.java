// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.entity.ProvisioningDevice;
import com.telink.ble.mesh.foundation.Event;

/** Provisioning paused, succeeded or failed. */
public class ProvisioningEvent extends Event<String> {
    private final ProvisioningDevice provisioningDevice;
    private final String desc;

    public ProvisioningEvent(Object sender, String type, ProvisioningDevice provisioningDevice, String desc) {
        super(sender, type);
        this.provisioningDevice = provisioningDevice;
        this.desc = desc;
    }

    public ProvisioningDevice getProvisioningDevice() { return provisioningDevice; }
    public String getDesc() { return desc; }
}
