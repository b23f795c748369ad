/*
 * Describes a whole mesh network document with its keys, groups, nodes, provisioners and scenes;
 * only nodes is non-nullable.
 */
package com.renbevia.smartplus.api.model

import com.google.gson.annotations.SerializedName

data class NetWorkFileBean(
    var appKeys: List<AppKey>?,
    var groups: List<Group>?,
    var meshName: String?,
    var meshUUID: String?,
    var netKeys: List<NetKey>?,
    var nodes: List<Node>,
    var provisioners: List<Provisioner>?,
    var scenes: List<Any>?,
    @SerializedName("\$schema")
    var schema: String?
)
