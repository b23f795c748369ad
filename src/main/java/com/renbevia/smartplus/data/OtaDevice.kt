/*
 * Mutable record of a named device's OTA progress, state and destination file.
 */
package com.renbevia.smartplus.data

data class OtaDevice(
    var name: String,
    var progress: Int = 0,
    var otaState: Int = -1,
    var destinationFile: String = ""
)
