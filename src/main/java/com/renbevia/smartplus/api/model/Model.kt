/*
 * Holds one model's bind indexes, model id and subscription strings; every field is nullable.
 */
package com.renbevia.smartplus.api.model

data class Model(
    var bind: List<Int>?,
    var modelId: String?,
    var subscribe: List<String>?
)
