package com.renbevia.smartplus.presentation.refactor_view.forgetpassword

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment.FragmentNavigatorDelegation.FragmentType
import dagger.android.support.AndroidSupportInjection

/**
 * Resets a forgotten password: the cloud emails a reset code for the account ("emailID" fills the
 * email in), and the code with a new password sets it. The sign-in screen then comes back with
 * that account filled in.
 */
class ForgetPasswordFragment : Fragment(R.layout.fragment_forget_password), ITCManagerCallback {

    private lateinit var mLoginActivity: LoginActivity

    override fun onAttach(context: Context) {
        // Injected through LoginActivity's fragment injector (FragmentModule).
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // Also when the screen is restored after a recreation, which getInstance does not see.
        mLoginActivity = context as LoginActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val email = view.findViewById<EditText>(R.id.editTextEmail)
        email.setText(arguments?.getString("emailID"))
        view.findViewById<Button>(R.id.buttonSendCode).setOnClickListener {
            showMessage("")
            ThinCloudManager.forgotPassword(email.text.toString().trim(), this)
        }
        view.findViewById<Button>(R.id.buttonResetPassword).setOnClickListener {
            showMessage("")
            ThinCloudManager.verifyForgotPassword(
                email.text.toString().trim(),
                view.findViewById<EditText>(R.id.editTextNewPassword).text.toString(),
                view.findViewById<EditText>(R.id.editTextCode).text.toString().trim(),
                this
            )
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        // The answer may come after the user left this screen; then there is nothing to show.
        val email = view?.findViewById<EditText>(R.id.editTextEmail)?.text?.toString()?.trim() ?: return
        if (cmd == "forgotPassword") {
            showMessage(getString(R.string.msg_verification_code_sent, email))
        } else if (cmd == "verifyForgotPassword") {
            mLoginActivity.mSuperViewModel.verifiedAccount = email
            mLoginActivity.loadFragment(FragmentType.SIGN_IN_FRAGMENT, null)
        }
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        showMessage(message)
    }

    private fun showMessage(message: String?) {
        view?.findViewById<TextView>(R.id.textViewMessage)?.text = message
    }

    companion object {
        /** A new password reset screen shown by, and reporting to, [activity]. */
        fun getInstance(activity: LoginActivity): ForgetPasswordFragment {
            return ForgetPasswordFragment().also { it.mLoginActivity = activity }
        }
    }
}
