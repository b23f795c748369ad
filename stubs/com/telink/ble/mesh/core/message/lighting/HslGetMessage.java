// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Light Hsl Get. */
public class HslGetMessage extends MeshMessage {
    private HslGetMessage(int dst, int appKeyIndex, int rspMax) { super(dst, appKeyIndex, rspMax); }

    public static HslGetMessage getSimple(int dst, int appKeyIndex, int rspMax) {
        return new HslGetMessage(dst, appKeyIndex, rspMax);
    }
}
