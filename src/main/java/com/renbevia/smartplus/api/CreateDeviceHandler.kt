/*
 * Handles the reply to a create-device call. The result from ThinCloudManager.parse is checked
 * first for an expired access token, which is only logged and ends handling with no callback at
 * all. On success the caller is notified, and a local DeviceEntity is then built and inserted into
 * the database, taking its id from the server reply and its other fields from the Device that was
 * sent. On failure the code and message are logged and passed to responseError.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response

class CreateDeviceHandler(
    private val callbacks: ITCManagerCallback?,
    private val device: Device
) :
    ThincloudResponse<Device>() {
    override fun handle(call: Call<Device>, response: Response<Device>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API createDevice ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess)
        {
            callbacks?.responseSuccess("createDevice", response)

            // Store the created device locally
            val deviceBean = DeviceEntity()
            deviceBean.deviceId = response?.body()?.deviceId().toString()
            deviceBean.physicalId = device.physicalId()
            deviceBean.deviceTypeId = device.devicetypeId()
            // The name is read from the custom JSON key deviceMeshName, and a missing key leaves
            // it null.
            deviceBean.deviceName = device.custom().get("deviceMeshName")?.asString

            // Default device state
            deviceBean.deviceHue = 0
            deviceBean.deviceBrightness = 100
            deviceBean.deviceSaturation = 100
            deviceBean.deviceCct = 3000

            // The insert happens after responseSuccess, so listeners run before the row exists.
            AppDatabase.getInstance().deviceDao.insertDevice(deviceBean)
        }
        else
        {
            FileWrite.getInstance().save("${"Create device error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)

            callbacks?.responseError(
                "createDevice",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }

    }
}
