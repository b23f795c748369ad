/*
 * Checks the email and password rules of ValidationUtil with plain JUnit and no Android runtime.
 */
package com.renbevia.smartplus.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-up rules CreateAccountViewModel.validateFields rests on. */
class ValidationUtilTest {

    @Test
    fun emailNeedsNameDomainAndTopLevelDomain() {
        // A plus sign in the local part and a two-level domain are accepted.
        assertTrue(ValidationUtil.emailValidationCheck("anna.berg+home@mail.example.eu"))
        assertFalse(ValidationUtil.emailValidationCheck("anna.berg"))
        assertFalse(ValidationUtil.emailValidationCheck("anna@example"))
        assertFalse(ValidationUtil.emailValidationCheck("anna@@example.com"))
        // A one-letter top-level domain is rejected.
        assertFalse(ValidationUtil.emailValidationCheck("anna@example.c"))
    }

    @Test
    fun passwordNeedsEightCharacters() {
        assertTrue(ValidationUtil.passwordValidationCheck("12345678"))
        // Spaces count like any other character; only a length of at least eight matters.
        assertTrue(ValidationUtil.passwordValidationCheck("a b c d "))
        assertFalse(ValidationUtil.passwordValidationCheck("1234567"))
        assertFalse(ValidationUtil.passwordValidationCheck(""))
    }
}
