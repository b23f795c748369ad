/*
 * Handles the reply to a resend-code request. It parses the reply with ThinCloudManager.parse and
 * logs and drops expired-token statuses without calling back. Success is reported with just the
 * status code, and any other status is logged with its code and message and reported as an error
 * tagged "resendCode".
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse

import com.renbevia.smartplus.utils.logfile.FileWrite

import retrofit2.Call
import retrofit2.Response

internal class ResendCodeHandler (private val callbacks: ITCManagerCallback) : ThincloudResponse<BaseResponse?>() {

    override fun handle(
            call: Call<BaseResponse?>,
            response: Response<BaseResponse?>?,
            error: Throwable?
    ) {
        val status = ThinCloudManager.parse(response, error)

        if (ThinCloudManager.checkIfAccessTokenExpired(status)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API resendCode ", FileWrite.Level.ERROR)
            return
        }

        if (status.isSuccess) {
            callbacks.responseSuccess("resendCode", status.code)
        } else {
            FileWrite.getInstance().save(
                "Resend code error -> " +
                    "code [" + status.code + "] msg [" + status.message + "]",
                FileWrite.Level.ERROR
            )
            // Unlike the other handlers here, the error message is always the status message;
            // errorObj is not consulted.
            callbacks.responseError("resendCode", status.code, status.message)
        }
    }

}
