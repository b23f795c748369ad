package com.renbevia.smartplus.presentation.refactor_view.signin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationViewModel
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import dagger.android.support.AndroidSupportInjection

/**
 * The first screen of LoginActivity: sign in with email and password, or go on to create an
 * account or reset a forgotten password. A manual sign-in continues to WelcomeActivity as the
 * first login on this device.
 */
class LoginFragment : Fragment(R.layout.fragment_login) {

    /**
     * Implemented by LoginActivity, which shows the screen asked for. Bundle keys: "passedEmail"
     * becomes the next screen's "emailID".
     */
    interface FragmentNavigatorDelegation {
        enum class FragmentType {
            SIGN_IN_FRAGMENT, SIGN_UP_FRAGMENT, FORGET_PASSWORD_FRAGMENT, VERIFICATION_FRAGMENT
        }

        fun loadFragment(fragmentType: FragmentType, arguments: Bundle?)
    }

    private lateinit var mLoginActivity: LoginActivity

    /**
     * Holds the outcome of the sign-in ("loginUser") and turns the cloud's errors into the texts
     * users read, as it does after verifying a new account.
     */
    private lateinit var mViewModel: VerificationViewModel

    override fun onAttach(context: Context) {
        // Injected through LoginActivity's fragment injector (FragmentModule).
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // Also when the screen is restored after a recreation, which getInstance does not see.
        mLoginActivity = context as LoginActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken here, not lazily once: LoginActivity shows the same instance again after it was
        // removed, and each showing starts with a fresh model.
        mViewModel = ViewModelProvider(this).get(VerificationViewModel::class.java)
        // Observed with the fragment's own lifecycle, so a result is handled once and not again
        // when the view is made anew on returning from another screen.
        mViewModel.mLoginSuccess.observe(this) {
            val intent = Intent(requireContext(), WelcomeActivity::class.java)
            intent.putExtra("isFirstTimeLogin", true)
            startActivity(intent)
            requireActivity().finish()
        }
        mViewModel.mLoginError.observe(this) { showMessage(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val email = view.findViewById<EditText>(R.id.editTextEmail)
        val password = view.findViewById<EditText>(R.id.editTextPassword)
        // An account whose password was just reset is offered first.
        email.setText(mLoginActivity.mSuperViewModel.verifiedAccount ?: arguments?.getString("emailID"))
        password.setText(arguments?.getString("password"))

        view.findViewById<Button>(R.id.buttonSignIn).setOnClickListener {
            showMessage("")
            ThinCloudManager.loginUser(email.text.toString().trim(), password.text.toString(), mViewModel)
        }
        view.findViewById<Button>(R.id.buttonForgotPassword).setOnClickListener {
            mLoginActivity.loadFragment(
                FragmentNavigatorDelegation.FragmentType.FORGET_PASSWORD_FRAGMENT,
                bundleOf("passedEmail" to email.text.toString().trim())
            )
        }
        view.findViewById<Button>(R.id.buttonCreateAccount).setOnClickListener {
            mLoginActivity.loadFragment(FragmentNavigatorDelegation.FragmentType.SIGN_UP_FRAGMENT, null)
        }
    }

    private fun showMessage(message: String?) {
        view?.findViewById<TextView>(R.id.textViewMessage)?.text = message
    }

    companion object {
        /** A new sign-in screen shown by, and reporting to, [activity]. */
        fun getInstance(activity: LoginActivity): LoginFragment {
            return LoginFragment().also { it.mLoginActivity = activity }
        }
    }
}
