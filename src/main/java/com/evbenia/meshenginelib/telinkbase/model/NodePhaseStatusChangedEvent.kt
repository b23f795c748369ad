package com.evbenia.meshenginelib.telinkbase.model

import com.telink.ble.mesh.foundation.Event

/** A node reported the key refresh phase of its network key (status 0: success). */
class NodePhaseStatusChangedEvent(sender: Any, type: String, val nodeInfo: NodeInfo, val status: Int, val phase: Int) :
    Event<String>(sender, type)
