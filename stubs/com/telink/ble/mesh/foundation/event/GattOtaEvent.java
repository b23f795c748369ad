// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

/** Progress (percent), success or failure of a GATT firmware update. */
public class GattOtaEvent extends Event<String> {
    private final int progress;
    private final String desc;

    public GattOtaEvent(Object sender, String type, int progress, String desc) {
        super(sender, type);
        this.progress = progress;
        this.desc = desc;
    }

    public int getProgress() { return progress; }
    public String getDesc() { return desc; }
}
