/*
 * Holds a group's address, name and parent as nullable strings.
 */
package com.renbevia.smartplus.api.model

data class Group(
    var address: String?,
    var name: String?,
    var parent: String?
)
