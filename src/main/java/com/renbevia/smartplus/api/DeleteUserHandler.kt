/*
 * Handles the reply to a delete-user call, affecting only the callbacks and touching no local
 * data. An expired token is logged and ends handling without any callback. Success writes a debug
 * line and forwards the raw response. Failure writes a debug line, logs the code and message to
 * the log file and reports them through responseError.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

class DeleteUserHandler(private val callbacks: ITCManagerCallback):ThincloudResponse<BaseResponse>()
{

    override fun handle(call: Call<BaseResponse>, response: Response<BaseResponse>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API deleteUser ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess) {
            Timber.d("Users" + response)
            callbacks.responseSuccess("deleteUser", response)
        } else {
            Timber.d("error deleting User")
            FileWrite.getInstance().save(
                "${"Delete user error "
                        + "-> code [" + result.code + "] "
                        + "msg [" + result.message + "]"}", FileWrite.Level.ERROR
            )
            // The error text prefers errorObj's message over result.message.
            callbacks.responseError(
                "deleteUser",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }
    }
}
