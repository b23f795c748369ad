/*
 * The four kinds of mesh device, including dimmable lights and switches.
 */
package com.renbevia.smartplus.data

enum class DeviceType {
    DEVICE_TYPE_HSL,
    DEVICE_TYPE_CTL,
    DEVICE_TYPE_LIGHT_DIMMABLE,
    DEVICE_TYPE_SWITCH
}
