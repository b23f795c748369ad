// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core;

/** Advertising record helpers. */
public class MeshUtils {
    /**
     * The service data of the Mesh Provisioning service (0x1827, when unprovisioned is true) or of the
     * Mesh Proxy service (0x1828) in an advertising record, without its UUID; null when absent.
     */
    public static byte[] getMeshServiceData(byte[] scanRecord, boolean unprovisioned) {
        int uuid = unprovisioned ? 0x1827 : 0x1828;
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xff;
            if (i + len >= scanRecord.length) break;
            if (scanRecord[i + 1] == 0x16 && len >= 3
                    && ((scanRecord[i + 2] & 0xff) | (scanRecord[i + 3] & 0xff) << 8) == uuid) {
                byte[] data = new byte[len - 3];
                System.arraycopy(scanRecord, i + 4, data, 0, data.length);
                return data;
            }
            i += len + 1;
        }
        return null;
    }
}
