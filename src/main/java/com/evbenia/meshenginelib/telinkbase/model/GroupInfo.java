package com.evbenia.meshenginelib.telinkbase.model;

import java.io.Serializable;

/** A group of the mesh: name, group address (0xC000 and up) and the parent group's address (0: none). */
public class GroupInfo implements Serializable {
    public String name;
    public int address;
    public int parent;
    /** Whether the node MeshGroupMemberHelper works on subscribes to this group. */
    public boolean selected;
}
