// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.generic;

/** Generic OnOff Set: 1 on, 0 off. Acknowledged or not, the bulbs answer with their status (they publish changes). */
public class OnOffSetMessage extends GenericMessage {
    public final int onOff;

    private OnOffSetMessage(int dst, int appKeyIndex, int onOff, int rspMax) {
        super(dst, appKeyIndex, rspMax);
        this.onOff = onOff;
    }

    public static OnOffSetMessage getSimple(int dst, int appKeyIndex, int onOff, boolean ack, int rspMax) {
        return new OnOffSetMessage(dst, appKeyIndex, onOff, rspMax);
    }
}
