package com.evbenia.meshenginelib.telinkbase.model

import com.telink.ble.mesh.foundation.Event

/**
 * A node reported its lightness (0..65535, present and target) and the transition time left (as sent,
 * see UnitConvert.dataToTransitionTimeMs). The setters return the event so MeshCore can chain them.
 */
class NodeBrightnessStatusChangeEvent(sender: Any, type: String, val nodeInfo: NodeInfo) : Event<String>(sender, type) {
    var presentLightness = 0
        private set
    var targetLightness = 0
        private set
    var remainingTime = 0
        private set

    fun setLightness(present: Int, target: Int) = apply {
        presentLightness = present
        targetLightness = target
    }

    fun setRemainingTime(time: Int) = apply { remainingTime = time }
}
