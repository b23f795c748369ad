/*
 * Handles the reply to a forgot-password request by passing the parsed result to the required
 * callbacks. An expired access token is only logged, and handling then stops with neither callback
 * called. Otherwise success forwards the raw response under the key forgotPassword. Failure logs
 * the code and message and reports them, preferring errorObj's message when present.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response

class ForgotPasswordHandler(private val callbacks: ITCManagerCallback) :
    ThincloudResponse<BaseResponse>()
{

    override
    fun handle(call: Call<BaseResponse>?, response: Response<BaseResponse>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API forgotPassword ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess) {
            callbacks.responseSuccess("forgotPassword", response)
        }
        else {
            FileWrite.getInstance().save("${"Forgot password error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)

            callbacks.responseError(
                "forgotPassword",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }
    }
}
