/*
 * Holds string keys and identifiers shared across the API layer as compile-time constants on a
 * companion object, so they are read as YonomiConstants.NAME with no instance.
 */
package com.renbevia.smartplus.api

class YonomiConstants {
    companion object{

    const val DEVICE_HUE_MODE_KEY = "HUE"
    const val DEVICE_TEMPERATURE_MODE_KEY = "TEMPERATURE"
    const val DEVICE_SATURATION_KEY = "saturation"
    const val DEVICE_LAST_COLOR_MODE = "lastColorMode"
    const val DEVICE_MESH_NAME_KEY = "deviceMeshName"


    /**
     * These values equal the JSON names in CRequest's SerializedName annotations, so changing one
     * side alone leaves them different.
     */
    const val DEVICE_NAME_KEY = "name"
    const val DEVICE_POWER_KEY = "power"
    const val DEVICE_HUE_KEY = "hue"
    const val DEVICE_BRIGHTNESS_KEY = "brightness"
    const val DEVICE_TEMPERATURE_KEY = "temperature"


    //Yonomi devices constants//
    const val DEVICE_TYPE_ID_SYLVANIA = "sylvania-a19-c"
    const val DEVICE_TYPE_ID_BULB = "testbulb"
    const val DEVICE_TYPE_ID_GROUP = "virtual-light-group"
    const val PENDING_STATE = "PENDING"
    const val ACK_STATE = "ACK"
    const val GROUP_PHYSICAL_ID = "0000"

    /**
     * Command names: the values are lowercase, and CLOUD_COMMAND_UPDATE alone starts with an
     * underscore.
     */
    const val CLOUD_COMMAND_GET_STATE = "get_state"
    const val CLOUD_COMMAND_UPDATE_STATE = "update_state"
    const val CLOUD_COMMAND_BATCH = "batch_command"
    const val CLOUD_COMMAND_UPDATE = "_update"

    const val CLOUD_COMMAND_DELTA_STATE = "delta_state"
    const val CLOUD_MESH_NETWORK = "meshNetwork"
    }
}
