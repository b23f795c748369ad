// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Light Lightness Get. */
public class LightnessGetMessage extends MeshMessage {
    private LightnessGetMessage(int dst, int appKeyIndex, int rspMax) { super(dst, appKeyIndex, rspMax); }

    public static LightnessGetMessage getSimple(int dst, int appKeyIndex, int rspMax) {
        return new LightnessGetMessage(dst, appKeyIndex, rspMax);
    }
}
