/*
 * Handles the reply to a file download whose body is kept as a raw okhttp ResponseBody. An expired
 * token is logged and ends handling without a callback. On success the whole Response is passed on
 * under getNetworkFile, leaving the caller to read the body. On failure the code and message are
 * logged and reported through responseError.
 */
package com.renbevia.smartplus.api

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import com.renbevia.smartplus.utils.logfile.FileWrite
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class GetNetworkFileHandler(private val callbacks: ITCManagerCallback) : ThincloudResponse<ResponseBody>()
{

    override fun handle(call: Call<ResponseBody>?, response: Response<ResponseBody>?, error: Throwable?)
    {
        val result = ThinCloudManager.parse(response, error)
        if (ThinCloudManager.checkIfAccessTokenExpired(result)) {
            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API getNetworkFile ",
                FileWrite.Level.ERROR)
            return
        }

        if (result.isSuccess)
        {
            callbacks.responseSuccess("getNetworkFile", response)
        }
        else
        {
            FileWrite.getInstance().save("${"getFile error "
                    + "-> code [" + result.code + "] "
                    + "msg [" + result.message + "]"}", FileWrite.Level.ERROR)

            callbacks.responseError(
                "getNetworkFile",
                result.code,
                result.errorObj?.message ?: result.message
            )
        }
    }
}
