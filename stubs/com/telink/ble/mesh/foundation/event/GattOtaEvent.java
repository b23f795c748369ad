// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

/** Progress (percent), success or failure of a GATT firmware update. */
public class GattOtaEvent extends Event<String> {
    private final int progress;

    public GattOtaEvent(Object sender, String type, int progress) {
        super(sender, type);
        this.progress = progress;
    }

    public int getProgress() { return progress; }
}
