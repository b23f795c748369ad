// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Generic OnOff Get. */
public class OnOffGetMessage extends MeshMessage {
    private OnOffGetMessage(int dst, int appKeyIndex, int rspMax) { super(dst, appKeyIndex, rspMax); }

    public static OnOffGetMessage getSimple(int dst, int appKeyIndex, int rspMax) {
        return new OnOffGetMessage(dst, appKeyIndex, rspMax);
    }
}
