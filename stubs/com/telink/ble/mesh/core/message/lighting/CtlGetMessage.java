// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Light Ctl Get. */
public class CtlGetMessage extends MeshMessage {
    private CtlGetMessage(int dst, int appKeyIndex, int rspMax) { super(dst, appKeyIndex, rspMax); }

    public static CtlGetMessage getSimple(int dst, int appKeyIndex, int rspMax) {
        return new CtlGetMessage(dst, appKeyIndex, rspMax);
    }
}
