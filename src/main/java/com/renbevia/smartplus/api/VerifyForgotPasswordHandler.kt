/*
 * Handles the result of the verify-forgot-password call and hands it to the ITCManagerCallback
 * given at construction. ThinCloudManager.parse merges the response and error into one result. An
 * expired access token is logged and ends handling with no callback. Otherwise a success passes
 * the raw Retrofit response onward, and a failure is logged and reported with its code.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse

import com.renbevia.smartplus.utils.logfile.FileWrite

import retrofit2.Call
import retrofit2.Response

class VerifyForgotPasswordHandler(private val callbacks: ITCManagerCallback) : ThincloudResponse<BaseResponse>() {

    override fun handle(call: Call<BaseResponse>?, response: Response<BaseResponse>?, error: Throwable?) {
        val apiResponse = ThinCloudManager.parse(response, error)

        if (ThinCloudManager.checkIfAccessTokenExpired(apiResponse)) {
            FileWrite.instance.save("[ACCESS TOKEN CHECK] token expired at API verifyForgotPassword ", FileWrite.Level.ERROR)
            return
        }

        if (apiResponse.isSuccess) {
            callbacks.responseSuccess("verifyForgotPassword", response)
        } else {
            FileWrite.instance.save("Verify forgot password error -> " +
                                            "code [${apiResponse.code}] " +
                                            "msg [${apiResponse.message}]",
                                    FileWrite.Level.ERROR)
            // The message from errorObj is preferred; the top-level message is used only when
            // errorObj or its message is null.
            callbacks.responseError("verifyForgotPassword", apiResponse.code,
                                    apiResponse.errorObj?.message ?: apiResponse.message)
        }
    }
}
