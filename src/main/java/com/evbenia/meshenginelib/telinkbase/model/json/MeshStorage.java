package com.evbenia.meshenginelib.telinkbase.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A mesh network as JSON, in the shape of the Bluetooth mesh configuration database: the file the
 * app exports, uploads and imports (Gson reads and writes these fields by name). Addresses and keys
 * are hex text; ivIndex is hex too. The provisioner also appears in nodes, with its own address.
 */
public class MeshStorage {
    public String meshUUID;
    public String meshName;
    public String ivIndex = "";
    public List<Provisioner> provisioners = new ArrayList<>();
    public List<NetKey> netKeys = new ArrayList<>();
    public List<AppKey> appKeys = new ArrayList<>();
    public List<Node> nodes = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();

    public static class Provisioner {
        public String provisionerName;
        public String UUID;
    }

    public static class NetKey {
        public int index;
        public String key;
    }

    public static class AppKey {
        public int index;
        public String key;
    }

    public static class Node {
        public String UUID;
        public String unicastAddress;
        public String deviceKey;
        public String name;
        public String macAddress;
        public boolean configComplete;
        public boolean blacklisted;
        public List<Element> elements = new ArrayList<>();
    }

    public static class Element {
        public int index;
        public List<Model> models = new ArrayList<>();
    }

    /** A SIG model id has 4 hex digits, a vendor model id 8; subscribe lists group addresses. */
    public static class Model {
        public String modelId;
        public List<String> subscribe = new ArrayList<>();
    }

    public static class Group {
        public String name;
        public String address;
        public String parent;
    }
}
