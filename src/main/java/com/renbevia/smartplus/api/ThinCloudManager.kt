package com.renbevia.smartplus.api

import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.APISpec
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudRequest
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse
import co.yonomi.thincloud.tcsdk.thincloud.models.Custom
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import co.yonomi.thincloud.tcsdk.thincloud.models.ResetPassword
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import co.yonomi.thincloud.tcsdk.thincloud.models.VerifyUser

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.api.ApiResponseCodes.RESPONSE_CODE_CALL_FAIL_EXCEPTION
import com.renbevia.smartplus.api.ApiResponseCodes.RESPONSE_CODE_CREATED
import com.renbevia.smartplus.api.ApiResponseCodes.RESPONSE_CODE_NO_CONTENT
import com.renbevia.smartplus.api.ApiResponseCodes.RESPONSE_CODE_OK
import com.renbevia.smartplus.api.ApiResponseCodes.RESPONSE_CODE_UNAUTHORIZED
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.Config
import com.renbevia.smartplus.utils.Env
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.Response

import timber.log.Timber

object ThinCloudManager {
    lateinit var config: Config
    lateinit var apiSpec: APISpec

    // -------------------------------------------- Util Functions -----------------------------------------------

    /**
     * Parses the response from an API request and returns a [ResponseData] object.
     *
     * @param <T> the type of the response body
     * @param response the response from the API request
     * @param error the error that occurred during the API request, if any
     * @return a [ResponseData] object
     */
    fun <T> parse(
        response: Response<T>?,
        error: Throwable?,
    ): ResponseData {
        var isSuccess = true
        var errorCode = 0
        var errorMessage = ""
        var errorObject: ErrorObject? = null
        if (response != null) {
            errorCode = response.code()
            // Only 200, 201 and 204 count as success; any other status, including other 2xx codes,
            // is a failure. On success the status is still returned in code.
            if (response.code() == RESPONSE_CODE_OK || response.code() == RESPONSE_CODE_CREATED || response.code() == RESPONSE_CODE_NO_CONTENT) {
                errorMessage = response.message()
            } else {
                isSuccess = false
                if (response.errorBody() != null) {
                    // string() reads the error body, so this is the only place it is consumed; the
                    // same text is logged and parsed below.
                    errorMessage = response.errorBody()?.string() ?: "Not Know Error"
                    Timber.e("Failure: %s", errorMessage)
                    // errorObj is filled only for a non-success response that has a JSON error
                    // body. For a thrown error, an empty body or a body that is no JSON object (a
                    // proxy's text or HTML page) it stays null, and message keeps the text.
                    errorObject = try {
                        Gson().fromJson(errorMessage, ErrorObject::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }
                }
            }
        } else {
            // With no response, a Throwable whose message mentions NotAuthorizedException is
            // reported as code 404 and any other as -1. With neither response nor error, the
            // result is a failure with code 0 and an empty message.
            isSuccess = false
            error?.let {
                Timber.e(error)
                errorMessage = error.message ?: "unknown error"
                errorCode = if (error.message?.contains("NotAuthorizedException") == true) {
                    404
                } else {
                    RESPONSE_CODE_CALL_FAIL_EXCEPTION
                }
            }
        }
        // code holds the HTTP status, -1, 404 or 0 as described above, so callers cannot tell a
        // real 404 from the NotAuthorizedException mapping.
        return ResponseData(isSuccess, errorCode, errorMessage, errorObject)
    }

    /**
     * Checks if the access token has expired based on the response code.
     *
     * @param response the response data from the server
     * @return true if the access token has expired, false otherwise
     */
    fun checkIfAccessTokenExpired(response: ResponseData): Boolean {
        // Only a 401 marks the token as expired. The 404 that parse derives from
        // NotAuthorizedException does not set the flag.
        if (response.code == RESPONSE_CODE_UNAUTHORIZED) {
            ThinCloudTokenManager.instance.isAccessTokenExpired.value = true
            FileWrite.instance.save("User token unauthorized ->" + response.message, FileWrite.Level.ERROR)
            LogUtil.d("[ACCESS TOKEN CHECK]checked the access token got expired!")
            return true
        }
        return false
    }

    /**
     * Initializes the ThinCloudManager.
     *
     * @param config the configuration object for the ThinCloudManager
     * @param apiSpec the ThinCloud API specification for the ThinCloudManager
     */

    fun init(
        config: Config,
        apiSpec: APISpec,
    ) {
        // Must run before any call that reads apiSpec or config. Those lateinit reads would throw,
        // and every call here catches Exception and only logs it, so the callback would never
        // fire.
        this.config = config
        this.apiSpec = apiSpec
    }

    /**
     * Logs in the user with the given username and password.
     *
     * @param userName   the username of the user
     * @param password   the password of the user
     * @param callbacks  the callback interface for the login result
     */

    fun loginUser(
        userName: String,
        password: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("Login", FileWrite.Level.INFO)
            // Login takes its spec from ThincloudAPI rather than from the apiSpec given to init.
            val yonomiApi = ThincloudAPI.getInstance()
            val spec = yonomiApi.spec
            ThincloudSDK.login(userName, password, LoginUserFuture(userName, callbacks, password, spec))
        } catch (e: Exception) {
            // As in every method here, a synchronous exception is only logged and the callback is
            // not invoked.
            Timber.i(e)
        }
    }

    /**
     * Get the current user information.
     *
     * @param callbacks the callback to receive the user information.
     */
    fun getUser(callbacks: ITCManagerCallback) {
        try {
            val handler = GetUserHandler(callbacks)
            ThincloudRequest<User>().create(apiSpec.self, handler)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Delete the user with the given user ID.
     *
     * @param userId the user ID to delete.
     * @param callbacks the callback to receive the delete user result.
     */
    fun deleteUser(
        userId: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("Delete User", FileWrite.Level.INFO)
            val handler = DeleteUserHandler(callbacks)
            ThincloudRequest<BaseResponse>().create(apiSpec.deleteUser(userId), handler)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Create a new user with the given username and password.
     *
     * @param userName the username of the user to create.
     * @param password the password of the user to create.
     * @param callbacks the callback to receive the create user result.
     */

    fun createUser(
        userName: String,
        password: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("create User", FileWrite.Level.INFO)
            val handler = CreateUserHandler(callbacks)
            // Account creation and the verify, resend and password-reset calls go through
            // createWithoutAuth. Calls on existing data use create.
            ThincloudRequest<User>().createWithoutAuth(
                apiSpec.createUser(
                    User()
                        .email(userName)
                        .password(password),
                ),
                handler,
            )
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Verify the user with the given user name and code.
     *
     * @param userName the username of the user to verify.
     * @param code the code of the user to verify.
     * @param callbacks the callback to receive the verify user result.
     */

    fun verifyUser(
        userName: String,
        code: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("verify User", FileWrite.Level.INFO)
            val handler = VerifyUserHandler(callbacks)
            val verifyUser =
                VerifyUser()
                    .username(userName)
                    .confirmationCode(code)
                    .clientId(Env.THINCLOUD_CLIENTID)
            ThincloudRequest<BaseResponse>().createWithoutAuth(apiSpec.verifyUser(verifyUser), handler)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Resend the verification code to the given username.
     *
     * @param userName the username to resend the code to.
     * @param callbacks the callback to receive the resend code result.
     */

    fun resendCode(
        userName: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("resend Code", FileWrite.Level.INFO)
            val handler = ResendCodeHandler(callbacks)
            ThincloudRequest<BaseResponse?>().createWithoutAuth(
                apiSpec.resendCode(
                    VerifyUser()
                        .username(userName)
                        .clientId(config["thincloud.clientId"]),
                ), handler,
            )
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Reset the password for the user with the given EMAILID.
     *
     * @param emailId the email ID of the user to reset the password for.
     * @param callbacks the callback to receive the reset password result.
     */

    fun forgotPassword(
        emailId: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("forgot password", FileWrite.Level.INFO)
            val handler = ForgotPasswordHandler(callbacks)
            ThincloudRequest<BaseResponse>().createWithoutAuth(
                apiSpec.resetPassword(
                    ResetPassword()
                        .username(emailId)
                        .clientId(config["thincloud.clientId"]),
                ), handler,
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Create a new DEVICE using the ThinCloud API.
     *
     * @param device the device to create.
     * @param callbacks the callback to receive the create device result.
     */

    fun createDevice(
        device: Device,
        callbacks: ITCManagerCallback? = null,
    ) {
        try {
            FileWrite.instance.save("create device -> deviceTypeId[" + device.devicetypeId() + "]", FileWrite.Level.INFO)
            val handler = CreateDeviceHandler(callbacks, device)
            ThincloudRequest<Device>().create(apiSpec.createDevice(device), handler)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Retrieves the device information for a specified device ID.
     * @param deviceID The ID of the device to retrieve information for.
     */
    fun getDevice(deviceID: String) {
        try {
            // There is no callback, so the fetched device is seen only by GetDeviceHandler.
            val handler = GetDeviceHandler()
            ThincloudRequest<Device>().create(apiSpec.getDevice(deviceID), handler)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Retrieves a list of devices.
     * @param callbacks The callback to receive the get devices result.
     */

    fun getDevices(callbacks: ITCManagerCallback) {
        try {
            FileWrite.instance.save("get device list", FileWrite.Level.INFO)
            val handler = GetDevicesHandler(callbacks)
            ThincloudRequest<List<Device>>().create(apiSpec.devices, handler)
        } catch (e: Exception) {
            Timber.i(e)
        }
    }

    /**
     * Sets a new password for the user with the given EMAILID, with the CONFIRMATIONCODE sent for
     * the reset.
     *
     * @param emailId the email ID of the user to verify.
     * @param newPassword the new password of the user.
     * @param confirmationCode the confirmation code sent to the user for the reset.
     * @param callbacks the callback to receive the verify forgot password result.
     */
    fun verifyForgotPassword(
        emailId: String,
        newPassword: String,
        confirmationCode: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("verify forgot password", FileWrite.Level.INFO)
            val handler = VerifyForgotPasswordHandler(callbacks)
            // No client id is set on this reset request.
            ThincloudRequest<BaseResponse>().createWithoutAuth(
                apiSpec.verifyResetPassword(
                    ResetPassword()
                        .username(emailId)
                        .password(newPassword)
                        .confirmationCode(confirmationCode),
                ), handler,
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Sends only the custom JSON for the given device. There is no callback, so the result reaches
     * only UpdateDeviceWithIdHandler.
     */
    fun updateDeviceWithID(
        deviceId: String,
        deviceCustom: JsonObject,
    ) {
        try {
            FileWrite.instance.save("updateDeviceWithID", FileWrite.Level.INFO)
            val handler = UpdateDeviceWithIdHandler()
            val device =
                Device()
                    .custom(deviceCustom)
            ThincloudRequest<BaseResponse?>().create(apiSpec.updateDevice(deviceId, device), handler)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun updateUserWithName(
        firstName: String,
        lastName: String,
        emailId: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("updateUserWithName", FileWrite.Level.INFO)
            val handler = UpdateUserWithNameHandler(callbacks)
            val user =
                User()
                    .email(emailId)
                    .name(firstName + "\$\$" + lastName)
            ThincloudRequest<User?>().create(apiSpec.updateUser("@me", user), handler)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Sends the network version and name in the user's custom data, keyed by the email of the
     * locally stored user.
     */
    fun updateUserWithNetwork(
        version: Int,
        callbacks: ITCManagerCallback?,
        networkName: String,
        isMigratedUser: Boolean,
    ) {
        try {
            FileWrite.instance.save("updateUserWithNetwork", FileWrite.Level.INFO)
            val handler = UpdateUserWithNetworkHandler(callbacks)
            val custom = Custom()
            custom.networkJsonVersion(version)
            custom.networkJsonName(networkName)

            // For a migrated user the old network JSON is overwritten with an empty string in the
            // same update.
            if (isMigratedUser) {
                //Reset old network
                custom.networkJson("")
            }

            // A missing preference becomes "", which matches no stored user unless one has an
            // empty id.
            val userId =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).getString("user_id", "")
                    ?: ""
            val users = AppDatabase.instance.getUserDao().users
            var userBean: UserEntity? = null
            for (bean in users) {
                if (userId == bean.userId) {
                    userBean = bean
                    break
                }
            }
            // If no local user matches, no request is sent and callbacks is never called.
            if (userBean != null) {
                val email = userBean.email
                val user =
                    User()
                        .email(email)
                        .custom(custom)
                ThincloudRequest<User?>().create(apiSpec.updateUser("@me", user), handler)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Deletes a device with the specified device ID.
     *
     * @param deviceId the ID of the device to delete
     * @param callbacks the callback to be called after the device is deleted
     */
    fun deleteDevice(
        deviceId: String,
        callbacks: ITCManagerCallback? = null,
    ) {
        try {
            FileWrite.instance.save("delete device $deviceId", FileWrite.Level.INFO)
            val handler = DeleteDeviceHandler(deviceId, callbacks)
            ThincloudRequest<BaseResponse>().create(apiSpec.deleteDevice(deviceId), handler)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Runs the DAO lookup on the IO dispatcher, so callers may suspend from the main thread.
     */
    suspend fun getUserBean(userId: String?): UserEntity? {
        return withContext(Dispatchers.IO) {
            AppDatabase.instance.getUserDao().getUser(userId).first()
        }
    }

    /**
     * Uploads the network file. Completion is signalled through callbacks.onComplete, not through
     * the handler.
     */
    fun putNetworkFile(
        fileName: String,
        networkFile: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("put File", FileWrite.Level.INFO)
            LogUtil.d("----------------Robin test put net work----------------")
            // GlobalScope is not tied to any lifecycle, so the upload coroutine outlives the
            // caller. Its exceptions go to the handler below and are only logged.
            GlobalScope.launch(
                PutNetworkFileExceptionHandler(CoroutineExceptionHandler),
            ) {
                PutNetworkFileLambda(networkFile, callbacks, fileName)()
                // onComplete runs once the upload is queued, whatever its answer later is. If
                // PutNetworkFileLambda throws, onComplete is skipped.
                callbacks.onComplete()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun getNetworkFile(
        fileName: String,
        callbacks: ITCManagerCallback,
    ) {
        try {
            FileWrite.instance.save("getNetworkFile", FileWrite.Level.INFO)
            // The file contents are delivered to callbacks through GetNetworkFileHandler.
            val handler = GetNetworkFileHandler(callbacks)
            ThincloudRequest<ResponseBody>().create(apiSpec.getSelfFile(fileName), handler)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Result of parse. message is the status message on success, otherwise the error body or the
     * Throwable message.
     */
    class ResponseData(
        val isSuccess: Boolean,
        val code: Int,
        val message: String,
        val errorObj: ErrorObject?,
    )

    /**
     * Filled by Gson from an error body using the keys error, message and statusCode. Fields
     * missing from the body stay null, or 0 for statusCode.
     */
    class ErrorObject {
        @SerializedName("error")
        var error: String? = null

        @SerializedName("message")
        var message: String? = null

        @SerializedName("statusCode")
        var statusCode = 0
    }

    /**
     * With SOURCE retention the annotation does not exist at runtime. The constants are plain
     * strings named after the methods of this object.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class HttpType {
        companion object {
            const val LOGIN_USER = "loginUser"
            const val GET_USER = "getUser"
            const val DELETE_USER = "deleteUser"
            const val CREATE_USER = "createUser"
            const val VERIFY_USER = "verifyUser"
            const val RESEND_CODE = "resendCode"
            const val FORGOT_PASSWORD = "forgotPassword"
            const val VERIFY_FORGOT_PASSWORD = "verifyForgotPassword"
            const val PUT_NETWORK_FILE = "putNetworkFile"
            const val GET_NETWORK_FILE = "getNetworkFile"
            const val UPDATE_USER_WITH_NAME = "updateUserWithName"
            const val UPDATE_USER_WITH_NETWORK = "updateUserWithNetwork"
            const val CREATE_DEVICE = "createDevice"
            const val DELETE_DEVICE = "deleteDevice"
            const val GET_DEVICES = "getDevices"
        }
    }
}
