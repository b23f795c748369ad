/*
 * Follows the onboarding's no-smart-speaker button to its screen and on to sign-in. The screen is
 * built from the first started intent that names it, after skipping the others. Its
 * control-with-app button must start the login screen with the "amazon_alexa" extra false. The
 * extra is read with a default of true, so a missing extra also fails.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.view.View
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoreSpeakerActivityTest {

    /** Without a smart speaker the onboarding leads here, and from here to the sign-in for control with the app. */
    @Test
    fun leadsToSignInForControlWithTheApp() {
        AppFixture.phoneReady()
        AppFixture.start(OnBoardingActivity::class.java).get().findViewById<View>(R.id.doNotHaveASmartSpeaker).performClick()
        val intent = generateSequence { AppFixture.nextStarted() }.first { it.component?.className == MoreSpeakerActivity::class.java.name }
        val a = Robolectric.buildActivity(MoreSpeakerActivity::class.java, intent).setup().get()
        a.findViewById<View>(R.id.buttonControlWithApp).performClick()
        val login = AppFixture.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertFalse(login.getBooleanExtra("amazon_alexa", true))
    }
}
