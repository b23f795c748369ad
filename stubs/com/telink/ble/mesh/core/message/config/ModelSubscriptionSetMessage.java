// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Adds (mode 0) or deletes (mode 1) a group address in a model's subscription list on an element. */
public class ModelSubscriptionSetMessage extends MeshMessage {
    public final int mode, elementAddress, groupAddress, modelId;
    public final boolean isSig;

    private ModelSubscriptionSetMessage(int dst, int mode, int elementAddress, int groupAddress, int modelId, boolean isSig) {
        super(dst, -1, 1);
        this.mode = mode;
        this.elementAddress = elementAddress;
        this.groupAddress = groupAddress;
        this.modelId = modelId;
        this.isSig = isSig;
    }

    public static ModelSubscriptionSetMessage getSimple(int dst, int mode, int elementAddress, int groupAddress, int modelId, boolean isSig) {
        return new ModelSubscriptionSetMessage(dst, mode, elementAddress, groupAddress, modelId, isSig);
    }
}
