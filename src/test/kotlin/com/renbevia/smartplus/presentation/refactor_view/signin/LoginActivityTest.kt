/*
 * Walks LoginActivity through signing in, creating and verifying an account, resetting a password,
 * the back button and recreation. Each test starts from the same path a user takes, with
 * OnBoarding's local-control button starting LoginActivity, and each test begins with empty
 * database tables. The screens inside LoginActivity are told apart by which views exist, such as
 * editTextCode, buttonSendCode or buttonSignIn. Results are read from field errors, the message
 * text, the WelcomeActivity intent it starts, and the cloud's log lines.
 */
package com.renbevia.smartplus.presentation.refactor_view.signin

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.StartSteps
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Signing in, creating and verifying an account and resetting a password, from OnBoarding's "Control with this app". */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /** A phone nobody has signed in on (the database outlives a test; the preferences do not). */
    @Before
    fun freshPhone() = AppDatabase.instance.clearAllTables()

    /**
     * Kept so that a test can recreate the same activity after login has returned it.
     */
    private lateinit var shown: ActivityController<LoginActivity>

    /** LoginActivity as OnBoarding starts it. */
    private fun login(): LoginActivity {
        AppFixture.phoneReady()
        AppFixture.start(OnBoardingActivity::class.java).get().findViewById<View>(R.id.buttonLocalControlEU).performClick()
        // LoginActivity is built from the intent OnBoarding started, so it sees the extras
        // OnBoarding sends.
        val intent = StartSteps.started(LoginActivity::class.java)
        shown = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        return shown.get().also { AppFixture.idle(100) }
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Every click is followed by a short idle, so the work it posts runs before the next check.
     */
    private fun LoginActivity.click(id: Int) { findViewById<View>(id).performClick(); AppFixture.idle(100) }
    /**
     * Null when the field shows no error.
     */
    private fun LoginActivity.error(id: Int) = findViewById<EditText>(id).error?.toString()
    private fun LoginActivity.message() = findViewById<TextView>(R.id.textViewMessage).text.toString()
    private fun LoginActivity.signIn(email: String, password: String) {
        type(R.id.editTextEmail, email); type(R.id.editTextPassword, password); click(R.id.buttonSignIn)
    }

    @Test
    fun signInReachesWelcomeAsAManualLogin() {
        AppFixture.account("sam@example.com")
        val a = login()
        a.signIn("sam@example.com", "secret-123")
        // A successful sign-in starts WelcomeActivity marked as a first-time login and finishes
        // LoginActivity.
        assertTrue(StartSteps.started(WelcomeActivity::class.java).getBooleanExtra("isFirstTimeLogin", false))
        assertTrue(a.isFinishing)
    }

    @Test
    fun wrongPasswordShowsItsMessage() {
        AppFixture.account("kim@example.com")
        val a = login()
        a.signIn("kim@example.com", "not-the-password")
        // A wrong password is reported in the message view, not on a field, and the screen stays
        // open.
        assertTrue(AppFixture.until { a.message() == a.getString(R.string.invalid_username_password) })
        assertFalse(a.isFinishing)
    }

    @Test
    fun createAccountChecksItsInputThenVerifiesAndSignsIn() {
        val a = login()
        a.click(R.id.buttonCreateAccount)
        fun create(email: String, password: String, confirm: String) {
            a.type(R.id.editTextEmail, email); a.type(R.id.editTextPassword, password)
            a.type(R.id.editTextConfirmPassword, confirm); a.click(R.id.buttonCreateAccount)
        }
        // Each attempt fixes one fault from the one before, so every field check is reached in
        // turn: empty email, malformed email, short password, mismatched confirmation.
        create("", "secret-123", "secret-123")
        assertEquals(a.getString(R.string.error_empty_email), a.error(R.id.editTextEmail))
        create("ann@", "secret-123", "secret-123")
        assertEquals(a.getString(R.string.error_invalid_email), a.error(R.id.editTextEmail))
        create("ann@example.com", "short", "short")
        assertEquals(a.getString(R.string.error_invalid_password), a.error(R.id.editTextPassword))
        create("ann@example.com", "secret-123", "secret-321")
        assertEquals(a.getString(R.string.error_passwords_not_equal), a.error(R.id.editTextConfirmPassword))
        create("ann@example.com", "secret-123", "secret-123")
        // Valid input moves LoginActivity to its verification screen, which is the one with a code
        // field.
        assertTrue(AppFixture.until { a.findViewById<View>(R.id.editTextCode) != null })

        // A five-digit code is rejected with an error on the field itself.
        a.type(R.id.editTextCode, "12345"); a.click(R.id.buttonVerify)
        assertEquals(a.getString(R.string.correct_verification_code), a.error(R.id.editTextCode))
        val code = AppFixture.sentCode("ann@example.com")
        // A six-digit code that differs from the sent one: 000000, unless that was the code sent,
        // in which case 111111. This one is rejected through the message, not on the field.
        a.type(R.id.editTextCode, if (code == "000000") "111111" else "000000"); a.click(R.id.buttonVerify)
        assertTrue(AppFixture.until { a.message() == a.getString(R.string.correct_verification_code) })
        a.type(R.id.editTextCode, code)
        a.click(R.id.buttonVerify)
        val welcome = StartSteps.started(WelcomeActivity::class.java)
        // After verification the welcome intent carries both the first-time flag and the
        // registered flag.
        assertTrue(welcome.getBooleanExtra("isFirstTimeLogin", false) && welcome.getBooleanExtra("registered", false))
    }

    @Test
    fun verificationResendsTheCode() {
        val a = login()
        a.click(R.id.buttonCreateAccount)
        a.type(R.id.editTextEmail, "bo@example.com"); a.type(R.id.editTextPassword, "secret-123")
        a.type(R.id.editTextConfirmPassword, "secret-123"); a.click(R.id.buttonCreateAccount)
        assertTrue(AppFixture.until { a.findViewById<View>(R.id.buttonResendCode) != null })
        a.click(R.id.buttonResendCode)
        assertTrue(AppFixture.until { a.message() == a.getString(R.string.msg_verification_code_sent, "bo@example.com") })
        // Two code log lines are expected: one from creating the account and one from the resend.
        assertEquals(2, ShadowLog.getLogsForTag("ThincloudCloud").count { it.msg.startsWith("Verification code for bo@example.com") })
    }

    @Test
    fun forgotPasswordSetsANewOneToSignInWith() {
        AppFixture.account("eve@example.com")
        val a = login()
        a.type(R.id.editTextEmail, "eve@example.com")
        a.click(R.id.buttonForgotPassword)
        // The email already typed is carried over to the forgot-password screen.
        assertEquals("eve@example.com", a.findViewById<EditText>(R.id.editTextEmail).text.toString())
        a.click(R.id.buttonSendCode)
        assertTrue(AppFixture.until { a.message() == a.getString(R.string.msg_verification_code_sent, "eve@example.com") })
        // Reads the reset code from the log line the cloud writes for this email, picked out by
        // its reset wording.
        a.type(R.id.editTextCode, AppFixture.sentCode("eve@example.com", "Password reset code"))
        a.type(R.id.editTextNewPassword, "new-secret-9")
        a.click(R.id.buttonResetPassword)
        assertTrue(AppFixture.until { a.findViewById<View>(R.id.buttonSignIn) != null })
        // After the reset, sign-in shows again with the email filled in, so only the new password
        // needs typing.
        assertEquals("eve@example.com", a.findViewById<EditText>(R.id.editTextEmail).text.toString())
        a.type(R.id.editTextPassword, "new-secret-9"); a.click(R.id.buttonSignIn)
        assertTrue(StartSteps.started(WelcomeActivity::class.java).getBooleanExtra("isFirstTimeLogin", false))
    }

    @Test
    fun backGoesToTheSignInScreenThenLeaves() {
        val a = login()
        a.click(R.id.buttonCreateAccount)
        assertTrue(a.findViewById<View>(R.id.editTextConfirmPassword) != null)
        // Back from account creation returns to the sign-in screen rather than closing.
        a.onBackPressed(); AppFixture.idle(100)
        assertTrue(a.findViewById<View>(R.id.buttonSignIn) != null)
        a.click(R.id.buttonForgotPassword)
        a.onBackPressed(); AppFixture.idle(100)
        assertTrue(a.findViewById<View>(R.id.buttonSignIn) != null && !a.isFinishing)
        // Back from the sign-in screen itself is the one that finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aTurnedPhoneKeepsTheScreenTheUserIsOn() {
        login().click(R.id.buttonForgotPassword)
        // Recreating the activity, as a turned phone does, must keep the forgot-password screen.
        val a = shown.recreate().get()
        AppFixture.idle(100)
        assertTrue(a.findViewById<View>(R.id.buttonSendCode) != null)
        // The back order holds after recreation too: back returns to sign-in without finishing.
        a.onBackPressed(); AppFixture.idle(100)
        assertTrue(a.findViewById<View>(R.id.buttonSignIn) != null && !a.isFinishing)
    }
}
