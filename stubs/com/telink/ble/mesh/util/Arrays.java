// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.util;

/** Byte array helpers. */
public class Arrays {
    public static String bytesToHexString(byte[] array) {
        return bytesToHexString(array, "");
    }

    /** Upper-case hex of each byte, with the separator between bytes. */
    public static String bytesToHexString(byte[] array, String separator) {
        if (array == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(String.format("%02X", array[i] & 0xff));
        }
        return sb.toString();
    }
}
