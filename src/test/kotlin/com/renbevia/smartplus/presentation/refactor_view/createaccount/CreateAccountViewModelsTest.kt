/*
 * Drives CreateAccountViewModel and VerificationViewModel directly with the application context
 * and reads their LiveData fields. Asynchronous results are awaited with AppFixture.until. The
 * tests cover the order of field checks, signing up twice with one email, and verification after a
 * resend, where the older code is refused and the newer one signs in.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountViewModel.ErrorMsgType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing up as the sign-up screens do it: CreateAccountViewModel, then VerificationViewModel. */
@RunWith(RobolectricTestRunner::class)
class CreateAccountViewModelsTest {
    private fun text(id: Int) = AppFixture.app.getString(id)

    @Test
    fun inputChecksStopAtTheFirstWrongField() {
        val vm = CreateAccountViewModel(AppFixture.app)
        // validateFields returns false and posts the first failing field to mInputError; a passing
        // set maps to null.
        fun error(user: String, pw: String, again: String): ErrorMsgType? =
            if (vm.validateFields(user, pw, again)) null else vm.mInputError.value
        // Each case makes the earlier fields valid, so the next check is the one reached: empty
        // email, malformed email, empty password, short password, then mismatch.
        assertEquals(ErrorMsgType.EMPTY_EMAIL, error("", "", ""))
        assertEquals(ErrorMsgType.INVALID_USERNAME, error("mia@", "secret-123", "secret-123"))
        assertEquals(ErrorMsgType.EMPTY_PASSWORD, error("mia@example.com", "", ""))
        assertEquals(ErrorMsgType.INVALID_PASSWORD, error("mia@example.com", "short", "short"))
        assertEquals(ErrorMsgType.PASSWORDS_NOT_EQUAL, error("mia@example.com", "secret-123", "secret-321"))
        assertEquals(null, error("mia@example.com", "secret-123", "secret-123"))
    }

    @Test
    fun createAccountMakesTheUserOnceOnly() {
        val vm = CreateAccountViewModel(AppFixture.app)
        vm.createUser("mia@example.com", "secret-123")
        assertTrue(AppFixture.until { vm.mUserSuccess.value != null })
        assertEquals("mia@example.com", vm.mUserSuccess.value!!.email())

        // A second sign-up with the same email posts the already-exists text to mUserError,
        // whatever the password.
        vm.createUser("mia@example.com", "secret-456")
        assertTrue(AppFixture.until { vm.mUserError.value != null })
        assertEquals(text(R.string.label_account_email_already_exists), vm.mUserError.value)
    }

    @Test
    fun verifyWithTheResentCodeSignsIn() {
        CreateAccountViewModel(AppFixture.app).createUser("leo@example.com", "secret-123")
        // Lets the sign-up send its code before sentCode reads it.
        AppFixture.idle(100)
        val first = AppFixture.sentCode("leo@example.com")
        val vm = VerificationViewModel(AppFixture.app)
        vm.setCredentials("leo@example.com", "secret-123")

        vm.resendCode("leo@example.com")
        assertTrue(AppFixture.until { vm.mResendCode.value != null })
        assertEquals(true, vm.mResendCode.value!!.first)
        val resent = AppFixture.sentCode("leo@example.com")
        // The resend must produce a new code.
        assertNotEquals(first, resent)

        // The first code is refused once a newer one has been sent.
        vm.verifyUser("leo@example.com", first)
        assertTrue(AppFixture.until { vm.mVerificationError.value != null })
        assertEquals(text(R.string.correct_verification_code), vm.mVerificationError.value)

        vm.verifyUser("leo@example.com", resent)
        // The success text is read only after login reports true.
        assertTrue(AppFixture.until { vm.mLoginSuccess.value == true })
        assertEquals(text(R.string.user_created), vm.mVerificationSuccess.value)
        assertFalse(vm.mLoginError.value != null)
    }
}
