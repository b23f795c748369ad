package com.evbenia.meshenginelib.telinkbase.model

import com.telink.ble.mesh.foundation.Event

/** Some state of the node changed (MeshCore sends it after each status that changed a node). */
class NodeStatusChangedEvent(sender: Any, type: String, val nodeInfo: NodeInfo) : Event<String>(sender, type)
