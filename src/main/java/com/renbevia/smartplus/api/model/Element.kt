/*
 * Describes an element with an index, a location, a name and a nullable list of Model.
 */
package com.renbevia.smartplus.api.model

data class Element(
    var index: Int?,
    var location: String?,
    var models: List<Model>?,
    var name: String?
)
