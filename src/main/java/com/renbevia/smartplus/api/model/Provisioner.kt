package com.renbevia.smartplus.api.model

import com.google.gson.annotations.SerializedName

/**
 * A provisioner of the network file (mesh configuration JSON): its name, which the app reuses as
 * the engine's provisioner name, and the address ranges allotted to it.
 */
data class Provisioner(
    var provisionerName: String?,
    @SerializedName("UUID")
    var uuid: String?,
    var allocatedGroupRange: List<AllocatedGroupRange>?,
    var allocatedUnicastRange: List<AllocatedUnicastRange>?
)
