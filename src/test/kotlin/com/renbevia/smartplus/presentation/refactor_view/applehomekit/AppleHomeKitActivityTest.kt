/*
 * Opens the onboarding screen on a ready phone, taps its Apple HomeKit button and builds
 * AppleHomeKitActivity from the intent that tap started. It then waits for the tips text to count
 * two up-to-date devices. Finally it checks the Home app guidance text, that the HomeKit tip is
 * visible and that the Alexa button is not.
 */
package com.renbevia.smartplus.presentation.refactor_view.applehomekit

import android.view.View
import android.widget.TextView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The onboarding's Apple HomeKit screen, against a stand-in with HomeKit bulbs (paired and not) and a mesh bulb in range. */
@RunWith(RobolectricTestRunner::class)
class AppleHomeKitActivityTest {

    companion object {
        @BeforeClass @JvmStatic
        fun bulbs() {
            // Points the telink.bulbs property at this class's bulbs.json before any test; `!!`
            // fails setup if the resource is missing.
            System.setProperty("telink.bulbs", AppleHomeKitActivityTest::class.java.getResource("bulbs.json")!!.path)
        }
    }

    @Test
    fun countsTheHomeKitBulbsInRangeAndSendsToTheHomeApp() {
        AppFixture.phoneReady()
        AppFixture.start(OnBoardingActivity::class.java).get().findViewById<View>(R.id.buttonAppleHomeKit).performClick()
        // Several activities may be started; the sequence reads intents until the HomeKit
        // screen's, and first throws if nextStarted runs out first.
        val intent = generateSequence { AppFixture.nextStarted() }.first { it.component?.className == AppleHomeKitActivity::class.java.name }
        val a = Robolectric.buildActivity(AppleHomeKitActivity::class.java, intent).setup().get()
        val tips = a.findViewById<TextView>(R.id.tips)
        // The count arrives asynchronously, so the text is awaited, not read once.
        assertTrue(AppFixture.until { tips.text.toString() == "2 devices are up to date." })
        assertEquals(a.getString(R.string.go_to_apple_home_kit_app_to_setup_your_device_s), a.findViewById<TextView>(R.id.tipContent).text)
        assertTrue(a.findViewById<View>(R.id.appleTip).isShown)
        assertFalse(a.findViewById<View>(R.id.toAlexaApp).isShown)
    }
}
