/*
 * Handles the reply to a device-list fetch and hands the outcome to the required callbacks. An
 * expired access token is logged to file and stops handling with no callback. Success forwards the
 * response under getDevices and then writes a debug line. Failure logs the code and message to
 * file, reports them through responseError and writes a debug line.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

/**
 * Callers get the raw Response and must read the device list from its body themselves.
 */
class GetDevicesHandler(private val callbacks: ITCManagerCallback):ThincloudResponse<List<Device>>() {


    override fun handle(call: Call<List<Device>>, response: Response<List<Device>>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API getDevices ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess)
        {
            callbacks.responseSuccess("getDevices",response)
            Timber.d("getting devices" + response)
        }
        else
        {
            FileWrite.getInstance().save("${"Get device list error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)

            // The message given to callers is errorObj's message when it exists, else
            // result.message, while the file log above always uses result.message.
            callbacks.responseError(
                "getDevices",
                result.code,
                result.errorObj?.message ?: result.message
            )

            Timber.d("error in getting devices")
        }

    }
}
