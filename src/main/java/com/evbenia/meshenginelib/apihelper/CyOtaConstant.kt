/*
 * Holds fixed GATT UUIDs for the upgrade: one service plus its control-point and data
 * characteristics.
 */
package com.evbenia.meshenginelib.apihelper

import java.util.UUID

object CyOtaConstant {
    val UPGRADE_SERVICE_UUID: UUID = UUID.fromString("ae5d1e47-5c13-43a0-8635-82ad38a1381f")


    /**
     * UUID.fromString accepts upper-case hex, so the mixed case has no effect on the value.
     */
    val UPGRADE_CHARACTERISTIC_CONTROL_POINT_UUID: UUID =
        UUID.fromString("A3DD50BF-F7A7-4E99-838E-570A086C661B")

    val UPGRADE_CHARACTERISTIC_DATA_UUID: UUID = UUID.fromString("a2e86c7a-d961-4091-b74f-2409e72efe26")
}
