/*
 * Handles the result of the verify-user call by merging the response and error through
 * ThinCloudManager.parse and then reporting one of three outcomes.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse

import com.renbevia.smartplus.utils.logfile.FileWrite

import retrofit2.Call
import retrofit2.Response

class VerifyUserHandler(private val callbacks: ITCManagerCallback) : ThincloudResponse<BaseResponse>() {

    override fun handle(call: Call<BaseResponse>, response: Response<BaseResponse>?, error: Throwable?) {
        val apiResponse = ThinCloudManager.parse(response, error)

        // An expired token is only logged, and neither callback fires, so the caller gets no reply
        // for this request.
        if (ThinCloudManager.checkIfAccessTokenExpired(apiResponse)) {
            FileWrite.instance.save("[ACCESS TOKEN CHECK] token expired at API verifyUser ", FileWrite.Level.ERROR)
            return
        }

        if (apiResponse.isSuccess) {
            // A success reports only the status code, not the response body.
            callbacks.responseSuccess("verifyUser", apiResponse.code)
        } else {
            FileWrite.instance.save("Verify user error -> " +
                                            "code [${apiResponse.code}] " +
                                            "msg [${apiResponse.message}]",
                                    FileWrite.Level.ERROR)
            // Unlike the forgot-password handler, a failure passes the top-level message, not the
            // one from errorObj.
            callbacks.responseError("verifyUser", apiResponse.code, apiResponse.message)
        }
    }
}
