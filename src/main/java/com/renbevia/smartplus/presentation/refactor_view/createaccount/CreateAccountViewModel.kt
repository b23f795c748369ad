/*
 * Validates sign-up input and requests account creation, reporting each outcome to observers
 * through three LiveData fields. validateFields checks the fields in a fixed order and posts the
 * first failing ErrorMsgType. createUser passes this view model to ThinCloudManager as the
 * callback, and responseSuccess and responseError act only on the "createUser" command. Success
 * posts the User from the response body. An error posts a localized text when the username already
 * exists, and otherwise the raw error message.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.ValidationUtil
import retrofit2.Response

class CreateAccountViewModel(application: Application) : AndroidViewModel(application),
    ITCManagerCallback {

    private var resource: Resources? = application.resources

    /**
     * LiveData to show the input fields errors
     */
    val mInputError: MutableLiveData<ErrorMsgType> by lazy {
        MutableLiveData<ErrorMsgType>()
    }

    /**
     * User created successfully
     */
    val mUserSuccess: MutableLiveData<User> by lazy {
        MutableLiveData<User>()
    }

    /**
     * Create user error
     */
    val mUserError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    val tag = "registerUser"
    private var mUserName: String? =  null
    private var mPassword: String? = null

    /**
     * Input error types
     */
    enum class ErrorMsgType{
        EMPTY_EMAIL,EMPTY_PASSWORD,INVALID_USERNAME,PASSWORDS_NOT_EQUAL,INVALID_PASSWORD
    }

    /**
     * Validate the input fields
     * @param username
     * @param password
     * @param reenteredPassword
     * @return true if fields are correct or false if any one of them is wrong
     */
    fun validateFields(username : String, password: String, reenteredPassword : String ) : Boolean{

        // Checks stop at the first failure, so each call posts at most one error type; for
        // example, an empty username with mismatched passwords reports only EMPTY_EMAIL.
        if(username.isEmpty()) {
            mInputError.value = ErrorMsgType.EMPTY_EMAIL
            return false
        }

        if(!ValidationUtil.emailValidationCheck(username)) {
            mInputError.value = ErrorMsgType.INVALID_USERNAME
            return false
        }

        if(password.isEmpty()) {
            mInputError.value = ErrorMsgType.EMPTY_PASSWORD
            return false
        }

        if(!ValidationUtil.passwordValidationCheck(password)) {
            mInputError.value = ErrorMsgType.INVALID_PASSWORD
            return false
        }

        // Reached only after the password passes the format check, so PASSWORDS_NOT_EQUAL is
        // posted only for an otherwise valid password.
        if(password != reenteredPassword) {
            mInputError.value = ErrorMsgType.PASSWORDS_NOT_EQUAL
            return false
        }

        return true
    }

    /**
     * Create user API
     * @param username - email used to create user
     * @param password
     */
    fun createUser(username:String, password: String){
        ThinCloudManager.createUser(username, password, this)
        mUserName = username
        mPassword = password
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        // Results for any other command delivered to this callback are ignored.
        if(cmd == "createUser"){
            LogUtil.d("Create user success",tag)
            if (obj != null) {
                // obj is cast unchecked to a Retrofit Response<User>; body() can be null, and that
                // null is then posted to mUserSuccess observers.
                val user = (obj as Response<User>).body()
                mUserSuccess.setValue(user)
            }
        }
    }

    override fun responseError(cmd: String, code: Int, errorMessage: String?) {
        if(cmd == "createUser"){
            LogUtil.d("Create user error msg->$errorMessage",tag)
            // A null errorMessage posts nothing, so mUserError observers get no update for that
            // failure.
            errorMessage?.let {
                // The existing-account case is found by substring match on the exception name;
                // every other message is shown exactly as received.
                if(it.contains("UsernameExistsException")){
                    mUserError.value = resource?.getString(R.string.label_account_email_already_exists)
                }else {
                    mUserError.value = errorMessage
                }
            }
        }
    }
}
