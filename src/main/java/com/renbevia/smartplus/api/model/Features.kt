/*
 * Holds friend, lowPower, proxy and relay as nullable integers, not booleans.
 */
package com.renbevia.smartplus.api.model

data class Features(
    var friend: Int?,
    var lowPower: Int?,
    var proxy: Int?,
    var relay: Int?
)
