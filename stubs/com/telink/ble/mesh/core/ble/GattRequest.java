// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.ble;

import java.util.UUID;

/** One GATT operation on the connected device; its outcome comes back through the callback. */
public class GattRequest {
    public enum RequestType { READ, WRITE, WRITE_DESCRIPTOR, ENABLE_NOTIFY }

    public interface Callback {
        void success(GattRequest request, Object obj);

        void error(GattRequest request, String errorMsg);

        /** @return whether the request should be tried again */
        boolean timeout(GattRequest request);
    }

    public UUID serviceUUID, characteristicUUID, descriptorUUID;
    public RequestType type;
    public byte[] data;
    public Object tag;
    public Callback callback;

    public static GattRequest newInstance() { return new GattRequest(); }
}
