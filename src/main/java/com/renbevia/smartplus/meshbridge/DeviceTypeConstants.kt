/*
 * Integer device type codes 0 to 10 and one string key, kept in an interface's companion object so
 * callers read them as DeviceTypeConstants.NAME.
 */
package com.renbevia.smartplus.meshbridge

interface DeviceTypeConstants {
    companion object {
        const val DEVICE_TYPE_UNKNOWN = 0
        const val DEVICE_TYPE_GENERIC_ON_OFF_CLIENT = 1
        const val DEVICE_TYPE_GENERIC_LEVEL_CLIENT = 2
        const val DEVICE_TYPE_GENERIC_ON_OFF_SERVER = 3
        const val DEVICE_TYPE_GENERIC_LEVEL_SERVER = 4
        const val DEVICE_TYPE_LIGHT_DIMMABLE = 5
        /**
         * Codes 6 to 9 are not declared in numeric order, so check every value before adding a
         * code.
         */
        const val DEVICE_TYPE_LIGHT_XYL = 9
        const val DEVICE_TYPE_POWER_OUTLET = 6
        const val DEVICE_TYPE_LIGHT_CTL = 8
        const val DEVICE_TYPE_LIGHT_HSL = 7
        const val DEVICE_TYPE_VENDOR_SPECIFIC = 10
        const val UPGRADE_INPROGRESS = "UPGRADE_INPROGRESS"
    }
}
