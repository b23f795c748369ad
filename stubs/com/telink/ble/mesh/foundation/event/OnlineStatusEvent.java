// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

import java.util.List;

/** Online-status reports of nodes; the simulated bulbs send none (MeshService.getOnlineStatus() is false). */
public class OnlineStatusEvent extends Event<String> {
    public static class OnlineStatusInfo {
        public int address;
        public byte sn;
        public byte[] status;
    }

    private final List<OnlineStatusInfo> onlineStatusInfoList;

    public OnlineStatusEvent(Object sender, String type, List<OnlineStatusInfo> onlineStatusInfoList) {
        super(sender, type);
        this.onlineStatusInfoList = onlineStatusInfoList;
    }

    public List<OnlineStatusInfo> getOnlineStatusInfoList() { return onlineStatusInfoList; }
}
