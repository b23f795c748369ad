/*
 * Runs the code-verification step after sign-up or forgot-password: it checks the code length,
 * sends verify and resend requests through ThinCloudManager with itself as the callback, and turns
 * each response into a LiveData update. setCredentials must be called before resendCode or before
 * a sign-up verification succeeds, because both read the lateinit username and password. After
 * verification succeeds, isCameFromForgetPwd picks the path: the forgot-password flow posts the
 * username to mResetPassWord, while the sign-up flow starts loginUser. The login outcome comes
 * back later under the "loginUser" command. Both callbacks dispatch on the cmd string, and unknown
 * commands are ignored.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ApiResponseCodes
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.LogUtil

class VerificationViewModel(application: Application) : AndroidViewModel(application),
    ITCManagerCallback {

    val tag = "registerUser"
    private var resource: Resources? = application.resources

    /**
     * Verification User successfully
     */
    val mVerificationSuccess: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Verification error
     */
    val mVerificationError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Login is successful when the variable is true
     */
    val mLoginSuccess: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Login error
     */
    val mLoginError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Resend code status.
     */
    val mResendCode: MutableLiveData<Pair<Boolean,String>> by lazy {
        MutableLiveData<Pair<Boolean,String>>()
    }

    /**
     * This will trigger when user is came from forget password fragment it send the user name to
     * activity to navigate to reset password screen
     */
    val mResetPassWord :MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Reading either field before setCredentials throws UninitializedPropertyAccessException.
     */
    private lateinit var mUserName: String
    private lateinit var mPassword: String
    /**
     * Must be set before the verifyUser result arrives; it is read only in the verifyUser success
     * branch.
     */
    var isCameFromForgetPwd = false

    fun setCredentials(username: String, password: String){
        this.mUserName = username
        this.mPassword = password
    }

    /**
     * Validate user entered verification code
     * @param verificationCode user entered verification code
     * @return true if code has at least 6 characters, otherwise false
     */
    fun validateFields(verificationCode : String) : Boolean{
        // Accepts any code of length 6 or more, with no check on its characters: "12345" fails,
        // while "123456" and "abcdefg" pass.
        return verificationCode.isNotEmpty() && verificationCode.length>=6
    }

    /**
     * Verify user API call
     * @param email email of the user
     * @param verificationCode code sent the user email address
     */
    fun verifyUser(email : String, verificationCode : String){
        ThinCloudManager.verifyUser(email, verificationCode, this)
    }

    /**
     * Resend a code API call
     * @param email user email
     */
    fun resendCode(email:String){
        // Sends the request for the username stored by setCredentials.
        ThinCloudManager.resendCode(mUserName, this)
    }

    override fun responseSuccess(cmd: String, obj: Any?) {

        if(cmd == "verifyUser"){
            // The forgot-password flow skips login and hands the username to observers, who open
            // the reset password screen.
            if(isCameFromForgetPwd){
                LogUtil.d("Verification is successful and is came from forget password fragment so jump to reset password page")
                mResetPassWord.value = mUserName
            }else {
                LogUtil.d("Verification success,login in", tag)
                // A null obj posts nothing and starts no login.
                if (obj != null) {
                    val status = obj as Int
                    // Login starts before the success text is posted, and its result arrives
                    // separately through the "loginUser" branch.
                    ThinCloudManager.loginUser(mUserName, mPassword, this)
                    // The status is expected as an Int response code: RESPONSE_CODE_NO_CONTENT
                    // gives the user_created text, and any other code gives the empty_string
                    // resource.
                    val id = when (status) {
                        ApiResponseCodes.RESPONSE_CODE_NO_CONTENT -> R.string.user_created
                        else -> R.string.empty_string
                    }
                    mVerificationSuccess.value = resource?.getString(id) ?: ""
                }
            }
        }else if(cmd == "loginUser"){
            LogUtil.d("Verification success,login in", tag)
            // Every loginUser success posts true, whatever obj holds.
            mLoginSuccess.value = true

        }else if(cmd == "resendCode"){
            LogUtil.d("Send code", tag)
            mResendCode.value = Pair(true,"success")
        }
    }

    override fun responseError(cmd: String, code: Int, errorMessage: String?) {
        if (cmd == "verifyUser") {
            LogUtil.d("Verification error,msg->$errorMessage", tag)
            // A null errorMessage posts nothing, even though only the code, not the message text,
            // picks the string.
            errorMessage?.let {
                // For example, RESPONSE_CODE_BAD_REQUEST asks for a correct verification code,
                // RESPONSE_CODE_UNAUTHORIZED says the user does not exist, and any unlisted code
                // gives unknown_error.
                val id = when (code) {
                    ApiResponseCodes.RESPONSE_CODE_NO_INTERNET -> R.string.check_internet_connection
                    ApiResponseCodes.RESPONSE_CODE_BAD_REQUEST -> R.string.correct_verification_code
                    ApiResponseCodes.RESPONSE_CODE_UNAUTHORIZED -> R.string.user_does_not_exist
                    else -> R.string.unknown_error
                }
                mVerificationError.value = resource?.getString(id)
            }
        }else if(cmd == "loginUser"){
            LogUtil.d("Login error,msg->$errorMessage", tag)
            if (errorMessage != null) {
                when {
                    // A NotAuthorizedException message that contains neither phrase below posts
                    // nothing to mLoginError.
                    errorMessage.contains("NotAuthorizedException") -> {
                        when {
                            errorMessage.contains("Incorrect username or password") -> {
                                mLoginError.value =
                                    resource?.getString(R.string.invalid_username_password)
                            }
                            errorMessage.contains("Password attempts exceeded") -> {
                                mLoginError.value =
                                    resource?.getString(R.string.label_password_attempts_exceeded)
                            }
                        }
                    }
                    // Checked only when NotAuthorizedException is absent; a raw 400 status is also
                    // shown as invalid username or password.
                    errorMessage.contains("Bad status: 400") -> {
                        mLoginError.value = resource?.getString(R.string.invalid_username_password)
                    }
                    else -> {
                        mLoginError.value = errorMessage
                    }
                }
            } else {
                // errorMessage is null here, so observers receive null.
                mLoginError.value = errorMessage
            }
        }else if(cmd == "resendCode"){
            LogUtil.d("Send code error,msg->$errorMessage", tag)
            errorMessage?.let {
                // Both branches post false with a message, and the literal fallback is used when
                // resources are null.
                if(it.contains("LimitExceededException")){
                    val msg = resource?.getString(R.string.label_Attempt_limit_exceeded)
                        ?: "Attempt limit exceeded, please try after some time."
                    mResendCode.value = Pair(false,msg)
                }else {
                    val msg = resource?.getString(R.string.msg_verification_code_sent_failure)?:"Resend Code failed, please try again"
                    mResendCode.value = Pair(false, msg)
                }
            }
        }
    }
}
