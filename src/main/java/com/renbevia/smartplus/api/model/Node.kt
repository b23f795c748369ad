package com.renbevia.smartplus.api.model

import com.google.gson.annotations.SerializedName

/**
 * A device of the network file (mesh configuration JSON): its identity, keys, features and
 * elements, read from the file as Gson finds them.
 */
data class Node(
    @SerializedName("UUID")
    var uuid: String?,
    var unicastAddress: String?,
    var deviceKey: String?,
    var name: String?,
    var features: Features?,
    var networkTransmit: NetworkTransmit?,
    var netKeys: List<NetKeyX>?,
    var appKeys: List<AppKeyX>?,
    var elements: List<Element>?
)
