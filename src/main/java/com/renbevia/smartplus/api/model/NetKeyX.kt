/*
 * Pairs a nullable integer key with a nullable phase number.
 */
package com.renbevia.smartplus.api.model

data class NetKeyX(
    var key: Int?,
    var phase: Int?
)
