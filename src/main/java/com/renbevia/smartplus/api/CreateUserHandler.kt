/*
 * Handles the reply to a create-user call by routing the parsed result to the required callbacks.
 * An expired access token is logged and stops handling without any callback. Otherwise success
 * forwards the raw response, and failure logs the code and message before reporting them.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Call
import retrofit2.Response

class CreateUserHandler(private val callbacks: ITCManagerCallback): ThincloudResponse<User>() {


    override fun handle(call: Call<User>, response: Response<User>?, error: Throwable?) {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API createUser ",
                    FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess) {
            callbacks.responseSuccess("createUser", response)
        }
        else {
            FileWrite.getInstance().save("${"Create user error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)

            // The reported message prefers the error object's message and falls back to
            // result.message, so it can differ from the one written to the log.
            callbacks.responseError(
                "createUser",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }
    }
}
