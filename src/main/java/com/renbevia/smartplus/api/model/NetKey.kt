/*
 * Holds one network key entry; every field is nullable, and only oldKey has a default.
 */
package com.renbevia.smartplus.api.model

data class NetKey(
    var index: Int?,
    var key: String?,
    var minSecurity: String?,
    var name: String?,
    var oldKey: String? = "",
    var phase: Int?
)
