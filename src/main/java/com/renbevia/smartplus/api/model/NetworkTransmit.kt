/*
 * Holds a nullable transmit count and a nullable interval, both stored as integers.
 */
package com.renbevia.smartplus.api.model

data class NetworkTransmit(
    var count: Int?,
    var interval: Int?
)
