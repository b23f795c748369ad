package com.evbenia.meshenginelib.telinkbase.model;

import android.content.Context;

import com.telink.ble.mesh.foundation.MeshConfiguration;
import com.telink.ble.mesh.util.FileSystem;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mesh network the phone provisions into: its keys, IV index and sequence number, the phone as
 * provisioner (its own unicast address, the next one to give a node), the nodes and groups. Kept by
 * Java serialization under filename in the app's files dir.
 */
public class MeshInfo implements Serializable {
    public String name;
    /** Mesh UUID, 32 hex digits. */
    public String uuid;
    public String filename;
    public byte[] networkKey;
    public int netKeyIndex;
    public byte[] appKey;
    public int appKeyIndex;
    public int ivIndex;
    public int sequenceNumber;
    public String provisionerName;
    public String provisionerUUID;
    /** The phone's own unicast address. */
    public int localAddress;
    /** The unicast address the next provisioned node gets; it moves past each node's elements. */
    public int provisionIndex;
    public List<NodeInfo> nodes = new ArrayList<>();
    public List<GroupInfo> groups = new ArrayList<>();
    /** Static OOB values of devices that need one, by device UUID in hex. */
    public Map<String, byte[]> oobMap = new HashMap<>();

    /** A new network with random keys and UUIDs; the phone takes address 1, nodes start at 2. */
    public static MeshInfo createNewMesh(Context context, String meshName, String provisionerName) {
        MeshInfo mesh = new MeshInfo();
        mesh.name = meshName;
        mesh.provisionerName = provisionerName;
        mesh.uuid = randomHex();
        mesh.provisionerUUID = randomHex();
        mesh.filename = "mesh_" + mesh.uuid;
        mesh.networkKey = random16();
        mesh.appKey = random16();
        mesh.localAddress = 0x0001;
        mesh.provisionIndex = 0x0002;
        return mesh;
    }

    private static byte[] random16() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String randomHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : random16()) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    public String getName() {
        return name;
    }

    public int getDefaultAppKeyIndex() {
        return appKeyIndex;
    }

    /** Adds the node, replacing one at the same address. */
    public void insertDevice(NodeInfo node) {
        removeDeviceByMeshAddress(node.meshAddress);
        nodes.add(node);
    }

    public void removeDeviceByMeshAddress(int meshAddress) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (nodes.get(i).meshAddress == meshAddress) nodes.remove(i);
        }
    }

    public NodeInfo getDeviceByMeshAddress(int meshAddress) {
        for (NodeInfo node : nodes) {
            if (node.meshAddress == meshAddress) return node;
        }
        return null;
    }

    public byte[] getOOBByDeviceUUID(byte[] deviceUUID) {
        StringBuilder hex = new StringBuilder();
        for (byte b : deviceUUID) hex.append(String.format("%02X", b));
        return oobMap.get(hex.toString());
    }

    /** Nodes whose on/off state is known. */
    public int getOnlineCountInAll() {
        int count = 0;
        for (NodeInfo node : nodes) {
            if (node.onOff != -1) count++;
        }
        return count;
    }

    public void saveOrUpdate(Context context) {
        FileSystem.writeAsObject(context, filename, this);
    }

    /** The network as MeshService works in it: keys, IV index, sequence number, device keys. */
    public MeshConfiguration convertToConfiguration() {
        MeshConfiguration configuration = new MeshConfiguration();
        configuration.networkKey = networkKey;
        configuration.appKeyMap.put(appKeyIndex, appKey);
        configuration.ivIndex = ivIndex;
        configuration.sequenceNumber = sequenceNumber;
        for (NodeInfo node : nodes) {
            if (node.deviceKey != null) configuration.deviceKeyMap.put(node.meshAddress, node.deviceKey);
        }
        return configuration;
    }
}
