/*
 * Handles the reply to a fetch of one user by passing the parsed result to the required callbacks.
 * An expired token is logged to file and stops handling with no callback. Success writes a debug
 * line and forwards the raw response under getUser. Failure writes a debug line, logs the code and
 * message to file and reports them, preferring errorObj's message.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

class GetUserHandler(private val callbacks: ITCManagerCallback): ThincloudResponse<User>() {
    override fun handle(call: Call<User>, response: Response<User>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API getUser ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess) {
            Timber.d("Users" + response)
            callbacks.responseSuccess("getUser", response)
        } else {
            Timber.d("error getting User")
            FileWrite.getInstance().save("${"Get user error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)
            callbacks.responseError(
                "getUser",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }
    }
}
