// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.parameter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.UUID;

/** Scan for unprovisioned devices: filters on advertised service UUIDs, single mode stops at the first find. */
public class ScanParameters extends Parameters {
    public ScanFilter[] filters;
    public boolean single;

    public void singleMode(boolean single) { this.single = single; }

    public void setScanFilter(ScanFilter[] filters) { this.filters = filters; }

    public ScanFilter[] createScanFilter(UUID[] uuids) {
        ScanFilter[] filters = new ScanFilter[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            filters[i] = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids[i])).build();
        }
        return filters;
    }
}
