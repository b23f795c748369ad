/*
 * Pairs an integer key with an integer phase, both nullable and mutable.
 */
package com.renbevia.smartplus.api.model

data class AppKeyX(
    var key: Int?,
    var phase: Int?
)
