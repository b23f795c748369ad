package com.renbevia.smartplus.cloud

import co.yonomi.thincloud.tcsdk.thincloud.models.Command

import com.renbevia.smartplus.room.DeviceEntity

/**
 * One single-device command collected during the quiet period, with the mesh name and the stored
 * row of the device it is for, so the collected list can be mapped onto groups or run one by one.
 */
class MultiCustom(val mDeviceName: String, val mDeviceCommand: Command, val mDeviceEntity: DeviceEntity)
