// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Composition data page 0 (Mesh Profile 4.2.1.1): the node's elements and the models on each. */
public class CompositionData implements Serializable {
    public final List<Element> elements = new ArrayList<>();

    public static class Element implements Serializable {
        public final List<Integer> sigModels = new ArrayList<>();
        public final List<Integer> vendorModels = new ArrayList<>();
    }

    /** Parses page 0: CID, PID, VID, CRPL, features (2 bytes each), then per element Loc, NumS, NumV and the models. */
    public static CompositionData from(byte[] data) {
        CompositionData cps = new CompositionData();
        int i = 10;
        while (i + 4 <= data.length) {
            Element element = new Element();
            int sig = data[i + 2] & 0xff, vendor = data[i + 3] & 0xff;
            i += 4;
            for (int s = 0; s < sig; s++, i += 2) element.sigModels.add(le(data, i, 2));
            for (int v = 0; v < vendor; v++, i += 4) element.vendorModels.add(le(data, i, 4));
            cps.elements.add(element);
        }
        return cps;
    }

    private static int le(byte[] data, int offset, int size) {
        int value = 0;
        for (int b = size - 1; b >= 0; b--) value = value << 8 | (data[offset + b] & 0xff);
        return value;
    }
}
