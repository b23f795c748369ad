/*
 * Holds an app key's index, name, key, oldKey and boundNetKey, all nullable.
 */
package com.renbevia.smartplus.api.model

data class AppKey(
    var boundNetKey: Int?,
    var index: Int?,
    var key: String?,
    var name: String?,
    var oldKey: String?
)
