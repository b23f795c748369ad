package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.entity.CompositionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the mesh as the phone knows it: addresses, keys and composition from provisioning and
 * binding, the groups it subscribes to, and its last reported light state. Kept inside MeshInfo.
 */
public class NodeInfo implements Serializable {
    /** Unicast address of the primary element; element i has meshAddress + i. */
    public int meshAddress;
    public byte[] deviceUUID;
    public String macAddress;
    public String name;
    public int elementCnt;
    public byte[] deviceKey;
    /** Null until the node is bound. */
    public CompositionData compositionData;
    /** Group addresses the node subscribes to. */
    public List<Integer> subList = new ArrayList<>();
    /** -1 unknown (offline), 0 off, 1 on. */
    public int onOff = -1;
    /** Lightness and colour temperature, in percent. */
    public int lum;
    public int temp;
    /** Provisioning state: 0 started, 1 provisioned, 2 bound, -1 provisioning failed, -2 bind failed. */
    public int state;
    public String stateDesc;
    /** Set when binding failed: the node is provisioned but not configured. */
    public boolean blacklist;
    public boolean configComplete;
    /** Bound with composition data known beforehand (PrivateDevice). */
    public boolean isDefaultBind;

    /**
     * The address of the first element that holds the model (SIG or vendor id), or -1 when none does
     * or the composition is unknown.
     */
    public int getTargetEleAdr(int modelId) {
        if (compositionData == null) return -1;
        for (int i = 0; i < compositionData.elements.size(); i++) {
            CompositionData.Element element = compositionData.elements.get(i);
            if (element.sigModels.contains(modelId) || element.vendorModels.contains(modelId)) return meshAddress + i;
        }
        return -1;
    }
}
