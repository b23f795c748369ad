/*
 * Runs the welcome screen end to end under Robolectric, from a signed-in account to Home or back
 * to sign-in, checking the mesh engine, the cloud's network file and device list, dialogs and
 * toasts. The cloud helper turns each callback-style ThinCloudManager call into a blocking value
 * by filling an AppFixture.Answers and waiting until the command's name appears in its success
 * map. The later-start test first builds a network, uploads it and seeds the cloud, then wipes
 * every local copy, so WelcomeActivity can only restore from the cloud. The failure tests seed a
 * network that will not import and expect sign-out to LoginActivity.
 */
package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonObject
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.StartSteps
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.Utility
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Response

/** Start-up after sign-in: the mesh network made or restored, the cloud kept in step, then Home. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * A getter, so each read takes the engine that MeshEngineManager.shared holds at that moment
     * rather than one captured when the test object was made.
     */
    private val engine get() = MeshEngineManager.shared.mEngine

    /** The answer of a ThinCloudManager call made by [call]. */
    private fun <T> cloud(cmd: String, call: (AppFixture.Answers) -> Unit): T {
        val answers = AppFixture.Answers()
        call(answers)
        // When until gives false, check throws IllegalStateException whose message names the
        // command and the Answers error, so a failed call reports why.
        check(AppFixture.until { cmd in answers.success }) { "$cmd: ${answers.error}" }
        // T is erased at run time, so a wrong T does not fail here but as a ClassCastException
        // where the caller first uses the value.
        @Suppress("UNCHECKED_CAST") return answers.success[cmd] as T
    }

    /**
     * Retrofit leaves body() null on an unsuccessful response, so the !! turns a missing cloud
     * file into a NullPointerException instead of an empty string.
     */
    private fun networkFile() =
        cloud<Response<ResponseBody>>("getNetworkFile") { ThinCloudManager.getNetworkFile("meshNetwork", it) }.body()!!.string()

    private fun cloudDevices() = cloud<Response<List<Device>>>("getDevices") { ThinCloudManager.getDevices(it) }.body()!!

    @Test
    fun firstSignInCreatesTheNetworkWithItsMasterGroupUploadsItAndReachesHome() {
        val home = AppFixture.home("zoe@example.com")
        // Creating the network on first sign-in must also add the master group, which
        // allGroupsIncludeMaster lists by this name.
        assertTrue("SYLVANIA_ALL_DEVICE_GROUP" in engine.allGroupsIncludeMaster)
        // The uploaded file holds the network's name, which ties the cloud copy to the engine's
        // open network.
        assertTrue(networkFile().contains(engine.mNetworkName))
        assertTrue(!home.get().isFinishing)
    }

    @Test
    fun aLaterStartRestoresTheNetworkFromTheCloudAndSyncsTheCloudDevices() {
        val home = AppFixture.home("lee@example.com")
        StartSteps.provision(home.get(), "T-Bulb-CT")
        var uploaded = false
        // The callback's first argument is the upload's success; waiting for it means the cloud
        // holds the network with the provisioned bulb before the local copies are removed.
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE) { ok, _ -> uploaded = ok }
        check(AppFixture.until { uploaded })
        val custom = JsonObject().apply {
            addProperty("name", "Gone"); addProperty("deviceMeshName", "Gone-1")
            listOf("brightness", "saturation", "hue", "temperature").forEach { addProperty(it, 50) }
        }
        // This cloud device has deviceMeshName "Gone-1", which no mesh device has; the last
        // assertion expects only "T-Bulb-CT", so the sync must drop this one and add the bulb.
        cloud<Any>("createDevice") { ThinCloudManager.createDevice(Device().devicetypeId("light").physicalId("1").custom(custom), it) }
        // The phone no longer holds the network (its first start-up did not finish).
        home.pause().stop().destroy()
        // With the engine closed, the network files deleted and networkJson cleared on every user
        // row, the cloud file uploaded above is the only copy left to restore from.
        engine.closeNetwork()
        Utility.deleteNetworkFiles(AppFixture.app)
        AppDatabase.instance.userDao.users.forEach { it.networkJson = null; AppDatabase.instance.userDao.updateUser(it) }

        AppFixture.start(OnBoardingActivity::class.java)
        val welcome = StartSteps.started(WelcomeActivity::class.java)
        // The intent that launched WelcomeActivity is replayed through Robolectric, so the screen
        // runs with the extras the onboarding flow gave it.
        Robolectric.buildActivity(WelcomeActivity::class.java, welcome).setup()
        StartSteps.started(HomeActivity::class.java)
        assertTrue("T-Bulb-CT" in engine.allDevices)
        assertTrue(AppFixture.until { cloudDevices().map { it.custom().get("deviceMeshName")?.asString } == listOf("T-Bulb-CT") })
    }

    @Test
    fun anUpdateTheRemoteConfigAsksForShowsItsDialog() {
        // setDefaultsAsync sets what the getters return when nothing has been fetched; here
        // update_required is true and force_update_required false.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("update_required" to true, "force_update_required" to false,
            "force_update_current_version" to "2.2.0", "force_update_msg" to "A new version is out",
            "force_update_store_url" to "https://store.example/smartplus"))
        AppFixture.phoneReady()
        val w = AppFixture.start(WelcomeActivity::class.java, "isFirstTimeLogin" to true).get()
        AppFixture.idle(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("A new version is out", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFixture.idle()
        // The sequence ends when nextStarted gives null, so first throws NoSuchElementException if
        // no ACTION_VIEW intent was started.
        val store = generateSequence { AppFixture.nextStarted() }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://store.example/smartplus", store.dataString)
        assertTrue(w.isFinishing)
    }

    @Test
    fun aStartUpFailureSignsOutToSignInWithItsMessage() {
        AppFixture.phoneReady()
        AppFixture.account("max@example.com")
        AppFixture.signIn("max@example.com")
        // With a cloud network file of "{}" and no network kept on the phone, start-up has nothing
        // it can import.
        cloud<Any>("putNetworkFile") { ThinCloudManager.putNetworkFile("meshNetwork", "{}", it) }
        val w = AppFixture.start(WelcomeActivity::class.java, "isFirstTimeLogin" to true).get()
        val login = StartSteps.started(LoginActivity::class.java)
        val failed = w.getString(R.string.ini_msg_connected_fail)
        // The sign-in intent must carry FLAG_ACTIVITY_CLEAR_TASK, so the back stack is dropped,
        // and the welcome screen must be finishing.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && w.isFinishing)
        assertEquals(failed, w.findViewById<TextView>(R.id.tv_status_message).text.toString())
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        // The default passed is null, so getting "" shows the sign-out wrote an empty user_id
        // rather than removing the key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(w).getString("user_id", null))
    }

    @Test
    fun aKeptNetworkThatWillNotImportWithNoneInTheCloudSignsOutToo() {
        AppFixture.phoneReady()
        AppFixture.account("ida@example.com")
        AppFixture.signIn("ida@example.com")
        // Each row keeps "{}" as its network, and nothing is put in the cloud, so neither source
        // gives a network.
        AppDatabase.instance.userDao.users.forEach { it.networkJson = "{}"; AppDatabase.instance.userDao.updateUser(it) }
        val w = AppFixture.start(WelcomeActivity::class.java, "isFirstTimeLogin" to true).get()
        StartSteps.started(LoginActivity::class.java)
        assertTrue(w.isFinishing)
    }
}
