/*
 * Hosts the sign-in, sign-up, forgotten-password and verification screens as fragments in one
 * container, and goes straight to the welcome screen when a stored account already holds a token.
 * onCreate picks the most recently used stored account and seeds the shared token manager's email
 * from it. It then sets up the toolbar and, on a fresh start, shows the sign-in fragment.
 * loadFragment, the navigator callback, routes each screen type to changeFragment. changeFragment
 * packs the email, any password given through setPassword and the Alexa flag into the fragment's
 * arguments, then replaces the container and pushes a back-stack entry tagged with the screen
 * name.
 */
package com.renbevia.smartplus.presentation.refactor_view.signin

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ThinCloudTokenManager
import dagger.android.AndroidInjection
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountFragment
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment
import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment.FragmentNavigatorDelegation
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.logfile.FileWrite
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

class LoginActivity : AppCompatActivity(), FragmentNavigatorDelegation, HasAndroidInjector {
    @Inject
    lateinit var fragmentDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    val mSuperViewModel by viewModels<LoginActivityViewModel>()
    /**
     * Lazily created once and reused, so each request for a screen type hands changeFragment the
     * same fragment object.
     */
    val mLoginFragment by lazy { LoginFragment.getInstance(this) }
    val mCreateAccountFragment by lazy {
        CreateAccountFragment.getInstance(
            this
        )
    }
    val mForgetPasswordFragment by lazy { ForgetPasswordFragment.getInstance(this) }
    val mVerificationFragment by lazy { VerificationFragment.getInstance(this) }

    /**
     * Account with the latest timestamp, chosen in onCreate; stays null when no user rows exist.
     */
    var userBean: UserEntity? = null
    /**
     * Empty means no password is passed on; any non-empty value is added to the arguments of every
     * fragment changeFragment shows afterwards.
     */
    var mPassword: String = ""
    var isAlexa: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so injected members are ready when fragments are
        // restored during super.onCreate.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        FileWrite.getInstance().save("LoginActivity initView")
        MeshEngineBLEManager.shared.stopBLEScan()
    val userID = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("user_id", "")
        val userList: List<UserEntity> =
            AppDatabase.getInstance().userDao.getUsers()
        // Most recently used account
        userBean = userList.maxByOrNull { it.timestamp }
        // maxByOrNull gives null for an empty list, which skips both the email seeding and the
        // auto-skip.
        if (userBean != null) {
            userBean?.email?.let {
                ThinCloudTokenManager.instance.mEmailId = it
            }
            val token = userBean?.accessToken
            // Both the stored access token and the saved user_id must be non-empty; a token with
            // user_id "" keeps the user on the login screens.
            if (token.isNullOrEmpty().not() && !userID.isNullOrEmpty()) {
                val intent = Intent(this, WelcomeActivity::class.java).apply {
                    putExtra("isFirstTimeLogin", false)
                }
                startActivity(intent)
                finish()
            }
        }

        setContentView(R.layout.activity_login)
        val bundle = intent.extras
        // Missing extras or a missing key both give false.
        isAlexa = bundle?.getBoolean("amazon_alexa") ?: false
        initMembers()
        showToolbar()
        initListener()
        // A recreated activity gets its screens back from the fragment manager.
        if (savedInstanceState == null) loadDefaultFragment()
        removeNetworkIndicator()
    }

    private fun removeNetworkIndicator() {
        val layoutProxyIndicator =
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator)
        layoutProxyIndicator.visibility = View.GONE
    }

    override fun androidInjector(): AndroidInjector<Any> {
        return fragmentDispatchingAndroidInjector
    }

    fun initListener() {

    }

    fun initMembers() {

    }

    private fun showToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        // Any build flavor whose name contains "eu" shows the extra logo.
        if (BuildConfig.FLAVOR.contains("eu")) {
            findViewById<ImageView>(R.id.imgLogoEu).visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow uses the same back-stack handling as the system back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun loadDefaultFragment() {
        supportActionBar?.show()
        changeFragment(
            FragmentNavigatorDelegation.FragmentType.SIGN_IN_FRAGMENT.toString(),
            LoginFragment.getInstance(this)
        )
    }

    private fun changeFragment(
        fragmentName: String,
        fragment: Fragment,
        arguments: Bundle? = null
    ) {
        // The tag equals the screen type name. If a fragment with that tag is already in the
        // manager, nothing new is added and one entry is popped instead, which returns to that
        // screen when it sits directly beneath the current one.
        if (supportFragmentManager.findFragmentByTag(fragmentName) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragmentArguments = arguments ?: Bundle()
            // An explicit passedEmail wins over the manager's email. When the result is null or
            // empty, emailID is left out.
            var email = arguments?.getString("passedEmail")
                ?: ThinCloudTokenManager.instance.mEmailId
            if (!email.isNullOrEmpty()) {
                fragmentArguments.putString("emailID", email)
            }
            if (mPassword.length > 0) {
                fragmentArguments.putString("password", mPassword)
            }

            fragmentArguments.putBoolean("amazon_alexa", isAlexa!!)
            fragment.arguments = fragmentArguments
            transaction.replace(com.renbevia.smartplus.eu.R.id.container, fragment, fragmentName)
            // The back-stack entry uses the same name as the tag, so onBackPressed can count one
            // entry per screen.
            transaction.addToBackStack(fragmentName)
            transaction.commit()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onBackPressed() {
        // Popping the last entry would leave the container empty, so with exactly one entry the
        // activity finishes instead.
        if (supportFragmentManager.backStackEntryCount != 1) {
            supportFragmentManager.popBackStackImmediate()
            supportActionBar?.show()
        } else {
            finish()
        }

    }

    /**
     * Relay call from LoginFragment to load a particular Fragment
     */
    override fun loadFragment(fragmentType: FragmentNavigatorDelegation.FragmentType, arguments: Bundle?) {

        when (fragmentType) {
            // Sign-in and sign-up ignore the caller's arguments; only the shared email, password
            // and Alexa flag reach them.
            FragmentNavigatorDelegation.FragmentType.SIGN_IN_FRAGMENT -> {
                supportActionBar?.show()
                changeFragment(fragmentType.toString(), mLoginFragment)
            }
            FragmentNavigatorDelegation.FragmentType.FORGET_PASSWORD_FRAGMENT -> {
                changeFragment(
                    FragmentNavigatorDelegation.FragmentType.FORGET_PASSWORD_FRAGMENT.toString(),
                    mForgetPasswordFragment
                    , arguments
                )
            }
            FragmentNavigatorDelegation.FragmentType.SIGN_UP_FRAGMENT -> {
                changeFragment(
                    FragmentNavigatorDelegation.FragmentType.SIGN_UP_FRAGMENT.toString(),
                    mCreateAccountFragment
                )
            }
            FragmentNavigatorDelegation.FragmentType.VERIFICATION_FRAGMENT -> {
                changeFragment(
                    FragmentNavigatorDelegation.FragmentType.VERIFICATION_FRAGMENT.toString(),
                    mVerificationFragment, arguments
                )
            }
        }
    }

    fun setPassword(password: String) {
        this.mPassword = password
    }

}
