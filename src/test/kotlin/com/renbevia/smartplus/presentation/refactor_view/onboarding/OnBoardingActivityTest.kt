/*
 * Checks the first screen: that the launcher intent names it, that a signed-in user is sent on,
 * how it asks for location permission and for location services, and what each of its buttons
 * starts. Every test but the permission one calls phoneReady first; the permission test leaves it
 * out and meets the tip dialog. The database is cleared before each test because it lasts between
 * tests while the preferences do not.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.StartSteps
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** The first screen: how the app starts, whom it sends on, what it asks for and where its buttons lead. */
@RunWith(RobolectricTestRunner::class)
class OnBoardingActivityTest {
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val app get() = AppFixture.app

    /** A phone nobody has signed in on (the database outlives a test; the preferences do not). */
    @Before
    fun freshPhone() = AppDatabase.instance.clearAllTables()

    @Test
    fun theLauncherStartsOnBoarding() {
        AppFixture.phoneReady()
        // The launcher intent is resolved from the manifest and must name this screen; the screen
        // must show its first button and stay open.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(OnBoardingActivity::class.java, intent).setup().get()
        assertEquals(OnBoardingActivity::class.java.name, intent.component!!.className)
        assertTrue(a.findViewById<View>(R.id.buttonLocalControlEU).isShown && !a.isFinishing)
    }

    @Test
    fun aSignedInUserIsTakenOnToWelcomeUnlessNoWasClicked() {
        AppFixture.phoneReady()
        AppFixture.account("ida@example.com")
        AppFixture.signIn("ida@example.com")
        val a = AppFixture.start(OnBoardingActivity::class.java).get()
        // A signed-in user is sent to the welcome screen with isFirstTimeLogin false and
        // onboarding finishes; when started with ifNoClicked true, it stays open.
        assertFalse(StartSteps.started(WelcomeActivity::class.java).getBooleanExtra("isFirstTimeLogin", true))
        assertTrue(a.isFinishing)
        assertFalse(AppFixture.start(OnBoardingActivity::class.java, "ifNoClicked" to true).get().isFinishing)
    }

    @Test
    fun withoutPermissionTheTipAsksForItAndARefusalCloses() {
        val a = AppFixture.start(OnBoardingActivity::class.java).get()
        // The tip dialog is looked up under the preference library's dialog tag, the tag it is
        // shown with.
        val tips = a.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        tips.requireView().findViewById<View>(R.id.btn_yes).performClick()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
        // Denies every permission that was asked for, which must close the screen.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(a.isFinishing)
    }

    @Test
    fun withLocationOffItOpensTheSettingsAndClosesIfLeftOff() {
        AppFixture.phoneReady()
        // With location switched off in the secure settings, the screen must show its
        // location-required text.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        val a = AppFixture.start(OnBoardingActivity::class.java).get()
        assertTrue(StartSteps.shows(a.window.decorView, a.getString(R.string.location_required_ble)))
        // the 2 s pause runs on the coroutines' own clock (launchWhenResumed's dispatcher has none)
        var settings: ShadowActivity.IntentForResult? = null
        // Polls because the settings screen is started only after the pause; the intent caught
        // must open the location source settings.
        assertTrue(AppFixture.until { shadowOf(a).nextStartedActivityForResult?.also { settings = it } != null })
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings!!.intent.action)
        // Returns from the settings as cancelled, with location still off, which must close the
        // screen.
        shadowOf(a).receiveResult(settings!!.intent, Activity.RESULT_CANCELED, null)
        assertTrue(AppFixture.until { a.isFinishing })
    }

    @Test
    fun itsButtonsLeadToTheirScreens() {
        AppFixture.phoneReady()
        val a = AppFixture.start(OnBoardingActivity::class.java).get()
        // Clicks a button and returns the next intent started; a button that starts nothing fails
        // at the !!.
        fun click(id: Int) = a.findViewById<View>(id).performClick().let { AppFixture.nextStarted()!! }
        click(R.id.buttonLocalControlEU).let {
            assertEquals(LoginActivity::class.java.name, it.component!!.className)
            assertFalse(it.getBooleanExtra("amazon_alexa", true))
        }
        // Both assistant buttons start GoogleHomeActivity and differ only in the amazon_alexa
        // extra: true from buttonAmazonAlexaEU, false from buttonGoogleHomeEU.
        click(R.id.buttonAmazonAlexaEU).let {
            assertEquals(GoogleHomeActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("amazon_alexa", false))
        }
        assertFalse(click(R.id.buttonGoogleHomeEU).getBooleanExtra("amazon_alexa", true))
        // The last two buttons open web addresses, which are compared as the intents' data
        // strings.
        assertEquals("https://www.renbevia.com/consumer/smart/faq/faq-for-smart-zigbee-products", click(R.id.buttonZigbeeProduct).dataString)
        assertEquals("https://play.google.com/store/apps/details?id=com.renbevia.smart.wifi", click(R.id.buttonToWifiApp).dataString)
    }
}
