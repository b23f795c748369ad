package com.evbenia.meshenginelib.telinkbase.model

import com.telink.ble.mesh.foundation.Event

/** A node reported its on/off state (status: 1 on, 0 off). */
class NodeOnOffStatusChangedEvent(sender: Any, type: String, val nodeInfo: NodeInfo, val status: Int) :
    Event<String>(sender, type)
