/*
 * Signs a user in by asking the cloud for an access token with a username and password, then
 * records that token in the local Room user table and reports the outcome through
 * ITCManagerCallback. Calling complete builds the token request, hands it with a response handler
 * to ThincloudRequest and returns true at once. The handler later parses the reply with
 * ThinCloudManager.parse and drops expired-token statuses after logging them. On success it
 * updates the matching stored user or inserts a new one. On failure, or when completeExceptionally
 * is called, the caller gets responseError tagged "loginUser".
 */
package com.renbevia.smartplus.api

import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.thincloud.APISpec
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudRequest
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken
import co.yonomi.thincloud.tcsdk.thincloud.models.TokenRequest

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.Env
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

import java9.util.concurrent.CompletableFuture

import retrofit2.Call
import retrofit2.Response

internal class LoginUserFuture(private val userName: String,
                               private val callbacks: ITCManagerCallback,
                               private val password: String,
                               private val apiSpec: APISpec
) : CompletableFuture<Boolean>() {

    /**
     * The value argument is not read; the outcome of the login goes only to the callbacks, from
     * the handler built below.
     */
    override fun complete(value: Boolean?): Boolean {
        val tokenResponseHandler: ThincloudResponse<AccessToken> =
                object : ThincloudResponse<AccessToken>() {
                    override fun handle(
                            call: Call<AccessToken>,
                            response: Response<AccessToken>?, error: Throwable?
                    ) {
                        val status = ThinCloudManager.parse(response, error)

                        // An expired-token status is only written to the file log; neither
                        // callback fires, so the caller gets no answer for this request.
                        if (ThinCloudManager.checkIfAccessTokenExpired(status)) {
                            FileWrite.getInstance().save("[ACCESS TOKEN CHECK] token expired at API loginUser ", FileWrite.Level.ERROR)
                            return
                        }

                        if (status.isSuccess) {
                            val userDao = AppDatabase.getInstance()!!.userDao
                            var user: UserEntity? = null
                            // Linear scan over every stored user; the first whose email equals
                            // userName exactly, case included, is taken and any later duplicates
                            // are ignored.
                            for (userEntity in AppDatabase.getInstance()!!.userDao.users) {
                                if (userEntity.email == userName) {
                                    user = userEntity
                                    break
                                }
                            }
                            if (user != null) {
                                //user exist, update some constant
                                user.email = userName
                                // access() result is nullable, so an empty response body stores a
                                // null token on the user.
                                user.accessToken = response?.body()?.access()
                                userDao.updateUser(user)
                                LogUtil.d("Login user was exist, user id------> " + user.userId)
                                // Only the existing-user branch writes "user_id" to the default
                                // shared preferences; after an insert the key keeps whatever value
                                // it held before, and PutNetworkFileLambda reads that key.
                                val sharedPref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                                val editor = sharedPref.edit()
                                editor.putString("user_id", user.userId)
                                editor.apply()
                            } else {
                                //insert user under account
                                val newUser = UserEntity(email = userName, accessToken = response?.body()?.access())
                                userDao.insertUser(newUser)
                            }

                            // The whole Retrofit response is passed on, not just the token.
                            callbacks.responseSuccess("loginUser", response)
                        } else {
                            FileWrite.getInstance()!!.save(
                                "Login user error ->" + "code [" + status.code + "] msg [" + status.message + "]",
                                FileWrite.Level.ERROR
                            )
                            // Prefers the server's error-object message and falls back to the
                            // status message when errorObj or its message is null.
                            val message = status.errorObj?.message ?: status.message
                            callbacks.responseError("loginUser", status.code, message)
                        }
                    }
                }
        val tokenRequest = TokenRequest().clientId(Env.THINCLOUD_CLIENTID).username(userName).password(password)
        val call = apiSpec.getTokens(tokenRequest)
        val tcRequest: ThincloudRequest<AccessToken> = ThincloudRequest()
        // The handler above runs when a response or an error arrives, so the true returned below
        // means only that the request was issued.
        tcRequest.create(call, tokenResponseHandler)
        return true
    }

    /**
     * Reports failure with code 0 and the throwable's message, which is null when ex or its
     * message is null.
     */
    override fun completeExceptionally(ex: Throwable?): Boolean {
        callbacks.responseError("loginUser", 0, ex?.message)
        return true
    }

}
