// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.entity.BindingDevice;
import com.telink.ble.mesh.foundation.Event;

/** Key bind succeeded or failed. */
public class BindingEvent extends Event<String> {
    private final BindingDevice bindingDevice;
    private final String desc;

    public BindingEvent(Object sender, String type, BindingDevice bindingDevice, String desc) {
        super(sender, type);
        this.bindingDevice = bindingDevice;
        this.desc = desc;
    }

    public BindingDevice getBindingDevice() { return bindingDevice; }
    public String getDesc() { return desc; }
}
