package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment.FragmentNavigatorDelegation.FragmentType
import dagger.android.support.AndroidSupportInjection

/**
 * Creates a cloud account from an email and a password typed twice. Once the cloud has it, the
 * password is left with LoginActivity and the verification screen asks for the emailed code.
 */
class CreateAccountFragment : Fragment(R.layout.fragment_create_account) {

    private lateinit var mLoginActivity: LoginActivity
    private lateinit var mViewModel: CreateAccountViewModel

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
        mViewModel = ViewModelProvider(this).get(CreateAccountViewModel::class.java)
        // Observed with the fragment's own lifecycle: coming back from verification must not
        // take the user there again.
        mViewModel.mUserSuccess.observe(this) {
            val email = requireView().findViewById<EditText>(R.id.editTextEmail).text.toString().trim()
            mLoginActivity.setPassword(requireView().findViewById<EditText>(R.id.editTextPassword).text.toString())
            mLoginActivity.loadFragment(FragmentType.VERIFICATION_FRAGMENT, bundleOf("passedEmail" to email))
        }
        mViewModel.mUserError.observe(this) {
            requireView().findViewById<TextView>(R.id.textViewMessage).text = it
        }
        mViewModel.mInputError.observe(this) { showInputError(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.buttonCreateAccount).setOnClickListener {
            val email = view.findViewById<EditText>(R.id.editTextEmail).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.editTextPassword).text.toString()
            val confirm = view.findViewById<EditText>(R.id.editTextConfirmPassword).text.toString()
            view.findViewById<TextView>(R.id.textViewMessage).text = ""
            if (mViewModel.validateFields(email, password, confirm)) {
                mViewModel.createUser(email, password)
            }
        }
    }

    /** Puts the first failed input check on the field it concerns. */
    private fun showInputError(type: CreateAccountViewModel.ErrorMsgType) {
        val (field, text) = when (type) {
            CreateAccountViewModel.ErrorMsgType.EMPTY_EMAIL -> Pair(R.id.editTextEmail, R.string.error_empty_email)
            CreateAccountViewModel.ErrorMsgType.INVALID_USERNAME -> Pair(R.id.editTextEmail, R.string.error_invalid_email)
            CreateAccountViewModel.ErrorMsgType.EMPTY_PASSWORD -> Pair(R.id.editTextPassword, R.string.error_empty_password)
            CreateAccountViewModel.ErrorMsgType.INVALID_PASSWORD -> Pair(R.id.editTextPassword, R.string.error_invalid_password)
            CreateAccountViewModel.ErrorMsgType.PASSWORDS_NOT_EQUAL ->
                Pair(R.id.editTextConfirmPassword, R.string.error_passwords_not_equal)
        }
        requireView().findViewById<EditText>(field).error = getString(text)
    }

    companion object {
        /** A new account screen shown by, and reporting to, [activity]. */
        fun getInstance(activity: LoginActivity): CreateAccountFragment {
            return CreateAccountFragment().also { it.mLoginActivity = activity }
        }
    }
}
