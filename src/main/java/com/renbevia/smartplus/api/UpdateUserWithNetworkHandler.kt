/*
 * Handles the reply to a request that updates the user's stored network. It follows the same path
 * as the other handlers: parse with ThinCloudManager.parse, log and drop expired-token statuses,
 * pass the response on success, and log then report code and message on failure, tagged
 * "updateUserWithNetwork". The callbacks may be null, and then the outcome is only parsed and, on
 * failure, logged.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.User

import com.renbevia.smartplus.utils.logfile.FileWrite

import retrofit2.Call
import retrofit2.Response

/**
 * A null callbacks value is allowed; every callback below uses a safe call, so no listener is told
 * of the result.
 */
internal class UpdateUserWithNetworkHandler(private val callbacks: ITCManagerCallback?): ThincloudResponse<User?>() {

    override fun handle(
            call: Call<User?>?,
            response: Response<User?>?,
            error: Throwable?
    ) {
        val status = ThinCloudManager.parse(response, error)

        if (ThinCloudManager.checkIfAccessTokenExpired(status)) {
            FileWrite.getInstance().save(
                "[ACCESS TOKEN CHECK] token expired at API updateUserWithNetwork ",
                FileWrite.Level.ERROR
            )
            return
        }
        if (status.isSuccess) {
            callbacks?.responseSuccess("updateUserWithNetwork", response)
        } else {
            FileWrite.getInstance().save(
                "updateUserWithNetwork error -> " +
                    "code [" + status.code + "] msg [" + status.message + "]",
                FileWrite.Level.ERROR
            )
            // The error object's message is preferred, with the status message as fallback.
            val message = status.errorObj?.message ?: status.message
            callbacks?.responseError("updateUserWithNetwork", status.code, message)
        }
    }
}
