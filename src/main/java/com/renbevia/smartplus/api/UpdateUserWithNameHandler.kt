/*
 * Handles the reply to a user-name update request. The reply is parsed by ThinCloudManager.parse,
 * and an expired-token status is only written to the file log with no callback. Success passes the
 * whole response to responseSuccess. Any other status is logged with its code and message and
 * reported through responseError tagged "updateUserWithName".
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.User

import com.renbevia.smartplus.utils.logfile.FileWrite

import retrofit2.Call
import retrofit2.Response

internal class UpdateUserWithNameHandler(private val callbacks: ITCManagerCallback): ThincloudResponse<User?>() {

    override fun handle(
            call: Call<User?>?,
            response: Response<User?>?,
            error: Throwable?
    ) {
        val status = ThinCloudManager.parse(response, error)

        if (ThinCloudManager.checkIfAccessTokenExpired(status)) {
            FileWrite.getInstance().save(
                "[ACCESS TOKEN CHECK] token expired at API updateUserWithName ",
                FileWrite.Level.ERROR
            )
            return
        }
        if (status.isSuccess) {
            callbacks.responseSuccess("updateUserWithName", response)
        } else {
            FileWrite.getInstance().save(
                "updateUserWithName error -> " +
                    "code [" + status.code + "] msg [" + status.message + "]",
                FileWrite.Level.ERROR
            )
            // The server's error-object message wins over the status message whenever errorObj and
            // its message are non-null.
            val message = status.errorObj?.message ?: status.message
            callbacks.responseError("updateUserWithName", status.code, message)
        }
    }
}
