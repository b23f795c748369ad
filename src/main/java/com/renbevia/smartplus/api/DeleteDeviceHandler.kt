/*
 * Handles the reply to a delete-device call and keeps the local device table in step with it. An
 * expired token is logged and ends handling with no database change and no callback. On success
 * the row for deviceId is deleted before responseSuccess is called. On failure the row is flagged
 * as deleted instead, and the error is logged and reported.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response

class DeleteDeviceHandler(private val deviceId: String, private val callbacks: ITCManagerCallback?) :
    ThincloudResponse<BaseResponse>()
{
    override fun handle(call: Call<BaseResponse>?, response: Response<BaseResponse>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API deleteDevice ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess)
        {
            // Remove bean from db...
            val deviceBean = DeviceEntity()
            // Only deviceId is set on this entity, so the DAO call is given nothing else to match
            // on.
            deviceBean.deviceId = deviceId
            AppDatabase.getInstance().deviceDao.deleteDevice(deviceBean)
            callbacks?.responseSuccess("deleteDevice", response)
        }
        else
        {
            FileWrite.getInstance().save("${"Delete device error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)

            // Flag device as deleted...
            var deviceBean = DeviceEntity()
            deviceBean.deviceId = deviceId
            AppDatabase.getInstance().deviceDao.flaggedAsDeleted(deviceBean)

            callbacks?.responseError(
                "deleteDevice",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }
    }
}
