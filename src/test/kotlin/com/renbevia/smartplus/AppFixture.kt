package com.renbevia.smartplus

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.components.WarningDialog
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * What the app's tests share: the started app, a phone with Bluetooth, location and its
 * permissions on, time passing on the main looper, and cloud accounts made and signed in through
 * the app's own ThinCloudManager against the cloud stand-in.
 */
object AppFixture {
    val app: SmartPlusApplication get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper for [ms] of clock time (0: what is due now). */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Lets the app run (main looper and its clock, and real time for work on other threads) until
     * [done] holds or [ms] of real time have passed; returns whether it held.
     */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Bluetooth and location on, and the permissions the screens ask for granted. */
    fun phoneReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** The last code the cloud stand-in "sent" to [email] (what its log line ends with). */
    fun sentCode(email: String, kind: String = "Verification code"): String =
        ShadowLog.getLogsForTag("ThincloudCloud").last { it.msg.startsWith("$kind for $email:") }
            .msg.substringAfterLast(' ')

    /** Records the answers a ThinCloudManager call gives, by command. */
    class Answers : ITCManagerCallback {
        val success = mutableMapOf<String, Any?>()
        val error = mutableMapOf<String, Pair<Int, String?>>()
        override fun responseSuccess(cmd: String, obj: Any?) { success[cmd] = obj }
        override fun responseError(cmd: String, code: Int, message: String?) { error[cmd] = code to message }
    }

    /** A verified cloud account, made as the sign-up screens make it. */
    fun account(email: String, password: String = "secret-123") {
        val answers = Answers()
        ThinCloudManager.createUser(email, password, answers)
        idle(100)
        ThinCloudManager.verifyUser(email, sentCode(email), answers)
        idle(100)
        check("verifyUser" in answers.success) { "account $email not verified: ${answers.error}" }
    }

    /** Signs [email] in as the sign-in screen does: cloud tokens, the local user row, user_id. */
    fun signIn(email: String, password: String = "secret-123") {
        val answers = Answers()
        ThinCloudManager.loginUser(email, password, answers)
        idle(100)
        check("loginUser" in answers.success) { "sign-in of $email failed: ${answers.error}" }
    }

    /**
     * The first sign-in as the app runs it: a verified account signed in, then Welcome creates the
     * mesh network with its master group and uploads it; its info dialog's OK leads to Home, which
     * is started and returned.
     */
    fun home(email: String = "anna@example.com"): ActivityController<HomeActivity> {
        phoneReady()
        account(email)
        signIn(email)
        return welcomeToHome()
    }

    /** Welcome as a sign-in starts it; its info dialog's OK leads to Home, which is started and returned. */
    fun welcomeToHome(): ActivityController<HomeActivity> {
        val welcome = start(WelcomeActivity::class.java, "isFirstTimeLogin" to true)
        check(until { welcome.get().supportFragmentManager.findFragmentByTag("WarningDialog") != null }) { "Welcome did not finish" }
        (welcome.get().supportFragmentManager.findFragmentByTag("WarningDialog") as WarningDialog)
            .requireView().findViewById<View>(R.id.btn_ok).performClick()
        val intent = generateSequence { nextStarted() }.first { it.component?.className == HomeActivity::class.java.name }
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { idle(100) }
    }

    /** Starts [cls] (created, started, resumed, visible) with [extras] and lets its start-up run. */
    fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): ActivityController<T> {
        val intent = Intent(app, cls)
        extras.forEach { (k, v) ->
            when (v) {
                is String -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                is Int -> intent.putExtra(k, v)
                else -> error("extra $k: ${v.javaClass}")
            }
        }
        return Robolectric.buildActivity(cls, intent).setup().also { idle(100) }
    }

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
