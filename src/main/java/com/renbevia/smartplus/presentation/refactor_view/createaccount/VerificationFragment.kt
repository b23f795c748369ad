package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import dagger.android.support.AndroidSupportInjection

/**
 * Confirms a new account with the code the cloud emailed ("emailID" and "password" come from
 * LoginActivity), or has the code sent again. A confirmed account is signed in and continues to
 * WelcomeActivity as a first login of a newly registered user.
 */
class VerificationFragment : Fragment(R.layout.fragment_verification) {

    private lateinit var mViewModel: VerificationViewModel

    override fun onAttach(context: Context) {
        // Injected through LoginActivity's fragment injector (FragmentModule).
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken here, not lazily once: LoginActivity shows the same instance again after it was
        // removed, and each showing starts with a fresh model.
        mViewModel = ViewModelProvider(this).get(VerificationViewModel::class.java)
        mViewModel.setCredentials(email(), arguments?.getString("password") ?: "")
        mViewModel.mVerificationSuccess.observe(this) { showMessage(it) }
        mViewModel.mVerificationError.observe(this) { showMessage(it) }
        mViewModel.mLoginError.observe(this) { showMessage(it) }
        mViewModel.mResendCode.observe(this) {
            showMessage(if (it.first) getString(R.string.msg_verification_code_sent, email()) else it.second)
        }
        mViewModel.mLoginSuccess.observe(this) {
            val intent = Intent(requireContext(), WelcomeActivity::class.java)
            intent.putExtra("isFirstTimeLogin", true)
            intent.putExtra("registered", true)
            startActivity(intent)
            requireActivity().finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val code = view.findViewById<EditText>(R.id.editTextCode)
        view.findViewById<Button>(R.id.buttonVerify).setOnClickListener {
            showMessage("")
            if (mViewModel.validateFields(code.text.toString().trim())) {
                mViewModel.verifyUser(email(), code.text.toString().trim())
            } else {
                code.error = getString(R.string.correct_verification_code)
            }
        }
        view.findViewById<Button>(R.id.buttonResendCode).setOnClickListener {
            showMessage("")
            mViewModel.resendCode(email())
        }
    }

    private fun email(): String = arguments?.getString("emailID") ?: ""

    private fun showMessage(message: String?) {
        view?.findViewById<TextView>(R.id.textViewMessage)?.text = message
    }

    companion object {
        /** A new verification screen for [activity], which hands it its arguments. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(activity: LoginActivity): VerificationFragment = VerificationFragment()
    }
}
