/*
 * Checks email and password strings against regular expressions.
 */
package com.renbevia.smartplus.utils

import java.util.regex.Pattern

class ValidationUtil {
    companion object {
        fun emailValidationCheck(email : String):Boolean{
            return Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." +
                    "[a-zA-Z0-9_+&*-]+)*@" +
                    "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                    "A-Z]{2,7}$").matcher(email).matches()
        }

        fun passwordValidationCheck(password : String):Boolean{
            // Any eight or more characters except line breaks; "abcdefg" fails.
            return Pattern.compile("^.{8,}\$").matcher(password).matches()
        }
    }
}
