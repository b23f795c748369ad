/*
 * Uploads a network description string as a JSON file to the cloud and stores it, with a fresh
 * timestamp, on the current local user. Invoking the object runs on the main dispatcher. It reads
 * the user id from shared preferences, writes networkJson and timestamp to that Room user, then
 * sends the string through putSelfFile. The response handler is defined first but runs later and
 * shares the timestamp variable, so it sees the value set before the request went out. On success,
 * or on a reply-parsing failure the code counts as accepted, it calls
 * ThinCloudManager.updateUserWithNetwork and reports success; other failures are logged and
 * reported as errors.
 */
package com.renbevia.smartplus.api

import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.thincloud.ThincloudRequest
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Response

internal class PutNetworkFileLambda (private val networkFile: String,
                                     private val callbacks: ITCManagerCallback,
                                     private val fileName: String
)  {
    suspend operator fun invoke()= withContext(Dispatchers.Main) {
        // Stays 0 when no local user is found, and that 0 is what updateUserWithNetwork then
        // receives.
        var timestamp = 0
        val putFileResponseHandler: ThincloudResponse<BaseResponse> = object : ThincloudResponse<BaseResponse>() {
            override fun handle(
                call: Call<BaseResponse>?,
                response: Response<BaseResponse>?,
                error: Throwable?
            ) {
                val status = ThinCloudManager.parse(response, error)

                if (ThinCloudManager.checkIfAccessTokenExpired(status)) {
                    FileWrite.getInstance().save(
                        "[ACCESS TOKEN CHECK] token expired at API putNetworkFile ",
                        FileWrite.Level.ERROR
                    )
                    return
                }

                if (status.isSuccess) {
                   // Sends the same timestamp and the mesh engine's current network name; the null
                   // and false arguments are passed through as written.
                   ThinCloudManager.updateUserWithNetwork(
                        timestamp, null,
                        MeshEngineManager.shared.mEngine.mNetworkName,
                        false
                    )
                    callbacks.responseSuccess("putNetworkFile", response)
                } else {
                    var taskSuccess = false
                    // A call-failure status whose message carries Gson's lenient-reader hint means
                    // the reply body could not be read as JSON, and this branch still treats the
                    // upload as accepted.
                    if (status.code == ApiResponseCodes.RESPONSE_CODE_CALL_FAIL_EXCEPTION) {
                        val message = status.errorObj?.message ?: status.message
                        if (message.contains("Use JsonReader.setLenient(true)")) {
                            taskSuccess = true
                        }
                    }
                    if (taskSuccess) {
                        // Request Success
                        FileWrite.getInstance().save(
                            "putFileSuccess",
                            FileWrite.Level.INFO
                        )
                        LogUtil.e("updateUserWithNetwork -> update")

                       ThinCloudManager.updateUserWithNetwork(
                            timestamp,
                            null,
                            MeshEngineManager.shared.mEngine.mNetworkName,
                            false
                        )
                        // The upload was accepted, so the caller is told of success, as above.
                        callbacks.responseSuccess("putNetworkFile", response)
                    } else {
                        FileWrite.getInstance().save(
                            "putFile error -> code [" + status.code + "] msg [" + status.message + "]",
                            FileWrite.Level.ERROR
                        )
                        // Same message choice as elsewhere: the error object's message if present,
                        // otherwise the status message.
                        val message = status.errorObj?.message ?: status.message
                        callbacks.responseError("putNetworkFile", status.code, message)
                    }
                }
            }
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        // A missing key yields an empty id, which getUserBean receives as is.
        val userId = sharedPref.getString("user_id", "")
        val user = ThinCloudManager.getUserBean(userId)
        if (user != null) {
            //user exist, update some constant
            user.networkJson = networkFile
            // The server timestamp is divided by 1000 and truncated to Int; for example 5500
            // becomes 5.
            timestamp =  (Utility.getServerTimestamp() / 1000).toInt()
            user.timestamp = timestamp
            // With a null database instance or dao the write is skipped without error, while the
            // upload below still goes ahead.
            AppDatabase.getInstance()?.userDao?.updateUser(user)
            LogUtil.d("----------- found user id $userId and update user ------------")
            LogUtil.d("----------alex_check gettting timestamp " + timestamp.toLong() + "  ------------")
        }
        // A constant, well-formed type string, so the nullable result is a real media type here.
        val MEDIA_TYPE = "application/json".toMediaTypeOrNull()
        val body = networkFile.toRequestBody(MEDIA_TYPE)
        val call = ThinCloudManager.apiSpec.putSelfFile(fileName, body)
        val tcRequest: ThincloudRequest<BaseResponse> = ThincloudRequest()
        // The last expression of withContext is create's result; the upload's outcome reaches the
        // caller only through the callbacks in the handler.
        tcRequest.create(call, putFileResponseHandler)

    }
}
