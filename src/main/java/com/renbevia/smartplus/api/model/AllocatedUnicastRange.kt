/*
 * Holds a unicast address range's high and low bounds as nullable strings.
 */
package com.renbevia.smartplus.api.model

data class AllocatedUnicastRange(
    var highAddress: String?,
    var lowAddress: String?
)
