/*
 * Lists the commands the engine accepts, each with a string form in str that callers and handlers
 * carry alongside results.
 */
package com.evbenia.meshenginelib

/**
 * The str values do not follow one pattern: most are camelCase, but CTL and HSL keep capitals and
 * HSL_GET keeps its underscore. Any lookup by string must match exactly.
 */
enum class MeshCommand(val str: String) {
    ON_OFF("onOff"),
    ON_OFF_GET("onOffGet"),
    START_TRACKING("startTracking"),
    STOP_TRACKING("stopTracking"),
    BRIGHTNESS("brightness"),
    BRIGHTNESS_GET("brightnessGet"),
    CTL("CTL"),
    CTL_GET("CTLGet"),
    HSL("HSL"),
    HSL_GET("HSL_GET"),
    CONNECT_NETWORK("connectNetwork"),
    DISCONNECT_NETWORK("disconnectNetwork"),
    OPEN_NETWORK("openNetwork"),
    CLOSE_NETWORK("closeNetwork"),

    DELETE_NETWORK("deleteNetwork"),
    CREATE_NETWORK("createNetwork"),
    CURRENT_NETWORK("currentNetwork"),
    ALL_NETWORKS("allNetworks"),
    IMPORT_NETWORK("importNetwork"),
    EXPORT_NETWORK("exportNetwork"),

    CREATE_GROUP("createGroup"),
    DELETE_GROUP("deleteGroup"),
    MOVE_GROUP("moveGroup"),
    /**
     * RENAME_COM's string is renameComponent and START_SCAN's is startScanDevice, so str cannot be
     * rebuilt from the constant name.
     */
    RENAME_COM("renameComponent"),
    GET_GROUP_DEVICE("getGroupDevice"),

    RESET_DEVICE("resetDevice"),

    PROVISION_DEVICE("provisionDevice"),

    START_SCAN("startScanDevice"),
    STOP_SCAN("stopScan")
}
