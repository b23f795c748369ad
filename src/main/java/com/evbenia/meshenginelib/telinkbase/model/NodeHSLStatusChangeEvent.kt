package com.evbenia.meshenginelib.telinkbase.model

import com.telink.ble.mesh.foundation.Event

/** A node reported its hue, saturation and lightness (each 0..65535) and the transition time left. */
class NodeHSLStatusChangeEvent(sender: Any, type: String, val nodeInfo: NodeInfo) : Event<String>(sender, type) {
    var hue = 0
        private set
    var saturation = 0
        private set
    var lightness = 0
        private set
    var remainingTime = 0
        private set

    fun setHSL(hue: Int, saturation: Int, lightness: Int, remainingTime: Int) = apply {
        this.hue = hue
        this.saturation = saturation
        this.lightness = lightness
        this.remainingTime = remainingTime
    }
}
