/*
 * Handles the reply to a single-device fetch by writing log lines only. It takes no callbacks, so
 * nothing outside sees the result. An expired token goes to the log file, but other failures are
 * written only through Timber.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

class GetDeviceHandler: ThincloudResponse<Device>() {
    override fun handle(call: Call<Device>, response: Response<Device>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API getDevice ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess)
        {
            Timber.d("getting devices" + response)
        }
        else
        {
            Timber.d("error in getting devices")
        }

    }
}
