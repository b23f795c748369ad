/*
 * Drives the assistant setup screen reached from onboarding. The screen lists the bulbs a BLE scan
 * finds, updates one bulb's firmware from the local firmware server and opens the assistant's app
 * from a link in its instructions page. Every controller built is kept in shown, so after each
 * test the front one is paused and stopped, all are destroyed and the scan is stopped. update()
 * records the label and progress that the bulb's row shows, checks the version the bulb reports,
 * and waits for the rescanned list to mark it done. row() reads only laid-out children, which the
 * tall screen from the config qualifier gives room for.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.refactor_view.home.freshProcess
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.utils.Constants
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.foundation.SimulatedBulb
import localserver.LocalFileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The voice-assistant screens, started from the onboarding's Google Home and Alexa buttons, against
 * the bulb stand-in and the local firmware server (its Google and Amazon firmware lists).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class GoogleHomeActivityTest {

    /**
     * Every controller built, in start order; the last one is the screen in front.
     */
    private val shown = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = freshProcess()

    /** The front screen pauses, all close (their observers go) and the scan stops, as on leaving. */
    @After
    fun leave() {
        // Only the front screen is still resumed; the onboarding behind it was paused and stopped
        // in screen().
        shown.last().pause().stop()
        shown.forEach { it.destroy() }
        MeshEngineBLEManager.shared.stopBLEScan()
        AppFixture.idle()
    }

    private fun screen(button: Int): GoogleHomeActivity {
        // The local firmware server is started before the screens are built.
        LocalFileServer.start()
        AppFixture.phoneReady()
        val onBoarding = AppFixture.start(OnBoardingActivity::class.java).also { shown += it }
        onBoarding.get().findViewById<View>(button).performClick()
        onBoarding.pause().stop() // behind the screen it starts, as the app leaves it
        // Skips started intents until the one for GoogleHomeActivity; first throws if there is
        // none.
        val intent = generateSequence { AppFixture.nextStarted() }.first { it.component?.className == GoogleHomeActivity::class.java.name }
        // The short idle lets the screen begin listing bulbs.
        return Robolectric.buildActivity(GoogleHomeActivity::class.java, intent).setup().also { shown += it; AppFixture.idle(100) }.get()
    }

    private fun row(a: GoogleHomeActivity, name: String): View? {
        val list = a.findViewById<RecyclerView>(R.id.recyclerViewGoogleHome)
        // Only rows that are laid out are children of the list, so a name outside them gives null.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvGoogleHomeDeviceName).text == name }
    }

    /** Lists the bulbs in range, updates [bulb] to the assistant's firmware, and returns the stages the row showed. */
    private fun update(a: GoogleHomeActivity, bulb: String, mac: String, version: String): Set<Pair<String, Int>> {
        // All three bulbs must be listed before the update is tapped.
        assertTrue(AppFixture.until { listOf("T-Bulb-CT", "T-Bulb-RGB", "CY-Bulb-W").all { row(a, it) != null } })
        row(a, bulb)!!.findViewById<View>(R.id.buttonGoogleHomeUpdate).performClick()
        val seen = mutableSetOf<Pair<String, Int>>()
        // Each poll records the row's label and progress while its update container is shown; the
        // wait ends, within 20 s, once an alert dialog is showing.
        assertTrue(AppFixture.until(20_000) {
            row(a, bulb)?.takeIf { it.findViewById<View>(R.id.googleHomeUpdateContainer).isShown }?.let {
                seen += it.findViewById<TextView>(R.id.tvGoogleHomeUpdateLabel).text.toString() to
                    it.findViewById<ProgressBar>(R.id.progressGoogleHomeUpdate).progress
            }
            ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        })
        // Reads the firmware version characteristic from the bulb with this MAC and trims NUL
        // characters from both ends before comparing.
        assertEquals(version, String(SimulatedBulb.byMac(mac).read(UUIDInfo.SERVICE_DEVICE_INFO, UUIDInfo.CHARACTERISTIC_FW_VERSION)).trim('\u0000'))
        // the list is scanned again; the updated bulb is marked done and offers a check for updates
        assertTrue(AppFixture.until(40_000) { row(a, bulb)?.findViewById<View>(R.id.imgGoogleHomeDone)?.isShown == true })
        // The row's update button must now offer a check for updates.
        assertEquals(a.getString(R.string.label_check_for_update), row(a, bulb)!!.findViewById<TextView>(R.id.buttonGoogleHomeUpdate).text)
        return seen
    }

    /** Taps the link to the assistant's app in the instructions, as the web page hands it over. */
    private fun tapAppLink(a: GoogleHomeActivity) {
        val web = a.findViewById<WebView>(R.id.webView_google)
        // Calls the web client's override hook directly, as a tap on a link in the loaded page
        // would.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://www.vendor.example/")
    }

    private fun install(pkg: String) {
        val pm = shadowOf(AppFixture.app.packageManager)
        // Registers the package with a launcher activity, so the package manager can give a launch
        // intent for it.
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun googleHomeUpdatesABulbAndOpensTheApp() {
        val a = screen(R.id.buttonGoogleHomeEU)
        val seen = update(a, "T-Bulb-CT", "A4:C1:38:10:00:01", "36.01.00")
        assertTrue(seen.any { it.first == a.getString(R.string.text_retrieving_update) })
        // Progress 50 must have been seen together with the upgrading label.
        assertTrue(seen.map { it.first to it.second }.contains(a.getString(R.string.text_upgrading) to 50))
        // The instructions page must be loaded from this assistant's string resource.
        assertEquals(a.getString(R.string.label_google_html_data), shadowOf(a.findViewById<WebView>(R.id.webView_google)).lastLoadDataWithBaseURL.data)
        tapAppLink(a)
        // Before the app is installed, the tap only shows this toast; after install it must start
        // the app's package.
        assertEquals("There is no Google Home Application in mobile", ShadowToast.getTextOfLatestToast())
        install("com.google.android.apps.chromecast.app")
        tapAppLink(a)
        assertEquals("com.google.android.apps.chromecast.app", AppFixture.nextStarted()!!.component!!.packageName)
    }

    @Test
    fun anUnansweredFirmwareListEndsTheUpdateAfterItsRetries() {
        val a = screen(R.id.buttonGoogleHomeEU)
        assertTrue(AppFixture.until { row(a, "T-Bulb-CT") != null })
        // The firmware list is requested, through the server's base URL property, from a loopback
        // port that listens but never answers; use closes the socket at the end.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty(LocalFileServer.BASE_URL_SETTING, "http://127.0.0.1:${silent.localPort}/")
            row(a, "T-Bulb-CT")!!.findViewById<View>(R.id.buttonGoogleHomeUpdate).performClick()
            // The device-busy flag is set as soon as the update starts; within 45 s it must clear
            // and pull-to-refresh must be enabled again.
            assertTrue(Constants.isWorkingWithDevice)
            assertTrue(AppFixture.until(45_000) { !Constants.isWorkingWithDevice && a.findViewById<View>(R.id.swipeContainer).isEnabled })
        }
    }

    @Test
    fun alexaUpdatesABulbAndOpensTheApp() {
        val a = screen(R.id.buttonAmazonAlexaEU)
        // Here a different bulb is updated, and the expected firmware version differs.
        update(a, "T-Bulb-RGB", "A4:C1:38:10:00:02", "37.01.00")
        assertEquals(a.getString(R.string.label_alexa_html_data), shadowOf(a.findViewById<WebView>(R.id.webView_google)).lastLoadDataWithBaseURL.data)
        install("com.amazon.dee.app")
        tapAppLink(a)
        // Once the app is installed, the tap must start an intent for a web address rather than
        // for the app's package.
        assertEquals("https://alexa.amazon.com/?fragment=smart-home", AppFixture.nextStarted()!!.data.toString())
    }
}
