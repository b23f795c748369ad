/*
 * Drives ThinCloudManager's account, user, device and network-file calls end to end, and checks
 * both what the cloud answers and what the app keeps locally in Room and the default shared
 * preferences. Each request goes through ask, which hands a fresh AppFixture.Answers collector to
 * the call and polls until the command name appears in its success or error map. body then unwraps
 * the Retrofit response recorded under that command. signedIn creates an account, signs in, stores
 * the server-time preferences and makes the cloud user the local account in use, and most tests
 * start from it. Failures are compared as the (HTTP code, message) pairs the error map holds.
 */
package com.renbevia.smartplus.api

import android.os.SystemClock
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.google.gson.JsonObject
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import timber.log.Timber

/** The cloud account, device and network-file jobs through ThinCloudManager against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class ThinCloudManagerTest {
    /**
     * Getters, so each access re-reads AppDatabase.instance and the default preferences instead of
     * holding objects taken when the test class was built.
     */
    private val db get() = AppDatabase.instance
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(AppFixture.app)

    /** Runs [request] and waits for its answer to [cmd]. */
    private fun ask(cmd: String, request: (AppFixture.Answers) -> Unit) = AppFixture.Answers().also { a ->
        request(a)
        // Waits up to 5000 ms. If neither map got the command, check throws IllegalStateException
        // naming it, so a request that never answers fails here rather than later on an empty map.
        check(AppFixture.until(5_000) { cmd in a.success || cmd in a.error }) { "no answer to $cmd" }
    }

    /**
     * The answer maps hold untyped values, so the cast to Response<T> is unchecked and a wrong T
     * only fails when the body is used. The !! throws if the response carried no body.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> body(a: AppFixture.Answers, cmd: String) = (a.success.getValue(cmd) as Response<T>).body()!!

    /**
     * getUser answers with the user the stored token belongs to, which is how the tests read back
     * what the cloud holds.
     */
    private fun self(): User = body(ask("getUser") { ThinCloudManager.getUser(it) }, "getUser")

    /** Signed in, and the cloud user taken as the account in use, as Welcome does after sign-in. */
    private fun signedIn(email: String): User {
        // The account is set up before the sign-in that uses it.
        AppFixture.account(email)
        AppFixture.signIn(email)
        // Welcome also stores the server time (its fallback: the phone's clock) that versions uploads
        prefs.edit().putLong("server_time", System.currentTimeMillis())
            .putLong("elapse_real_time", SystemClock.elapsedRealtime()).commit()
        // resetUser stores the cloud user as the local account in use, which later calls such as
        // putNetworkFile work on.
        return self().also { db.resetUser(it) }
    }

    @Test
    fun logInStoresTheTokenTheUserRowAndUserId() {
        // First sign-in, with no user row yet, must create one holding a non-empty access token.
        AppFixture.account("lena@example.com")
        AppFixture.signIn("lena@example.com")
        val first = db.userDao.users.single { it.email == "lena@example.com" }
        assertTrue(first.accessToken!!.isNotEmpty())
        val me = self()
        assertEquals("lena@example.com", me.email())
        // Clearing user_id after resetting the user makes the second sign-in the only thing that
        // can fill it again.
        db.resetUser(me)
        prefs.edit().putString("user_id", "").commit() // as a sign-out leaves it

        AppFixture.signIn("lena@example.com")

        // The second sign-in writes the cloud user's id back into user_id.
        assertEquals(me.userId(), prefs.getString("user_id", ""))
        val again = db.userDao.users.single { it.email == "lena@example.com" }
        // Each sign-in stores a fresh token, so the row's token must differ from the first one.
        assertNotEquals(first.accessToken, again.accessToken)
        // the stored token works
        assertEquals(me.userId(), self().userId())
    }

    @Test
    fun forgotPasswordSendsACodeThatSetsTheNewPassword() {
        AppFixture.account("rita@example.com")
        // forgotPassword must succeed before a code exists. sentCode then reads the code from the
        // message sent to that address under that subject.
        assertTrue("forgotPassword" in ask("forgotPassword") { ThinCloudManager.forgotPassword("rita@example.com", it) }.success)
        val code = AppFixture.sentCode("rita@example.com", "Password reset code")

        val reset = ask("verifyForgotPassword") { ThinCloudManager.verifyForgotPassword("rita@example.com", "new-secret-9", code, it) }

        assertTrue("verifyForgotPassword" in reset.success)
        // The new password signs in, and loginUser with the old one must land in the error map
        // with the cloud's wrong-credentials wording.
        AppFixture.signIn("rita@example.com", "new-secret-9")
        val old = ask("loginUser") { ThinCloudManager.loginUser("rita@example.com", "secret-123", it) }
        assertTrue(old.error.getValue("loginUser").second!!.contains("Incorrect username or password"))
    }

    @Test
    fun updateUserNameAndNetworkVersionReachTheCloud() {
        signedIn("omar@example.com")

        assertTrue("updateUserWithName" in ask("updateUserWithName") {
            ThinCloudManager.updateUserWithName("Omar", "Haddad", "omar@example.com", it)
        }.success)
        assertTrue("updateUserWithNetwork" in ask("updateUserWithNetwork") {
            ThinCloudManager.updateUserWithNetwork(42, it, "Omar's home", false)
        }.success)

        val me = self()
        // updateUserWithName joins the first and last names into one name field with two dollar
        // signs between them, escaped here as \$\$.
        assertEquals("Omar\$\$Haddad", me.name())
        // The version given to updateUserWithNetwork, 42, is what custom().networkJsonVersion()
        // reads back.
        assertEquals(42, me.custom().networkJsonVersion())
    }

    @Test
    fun devicesAreCreatedListedUpdatedAndDeletedWithTheirLocalRows() {
        signedIn("ines@example.com")
        // The custom object carries both a display name and a mesh name, and the local row is
        // expected to take the mesh name.
        val custom = JsonObject().apply { addProperty("name", "Lamp"); addProperty("deviceMeshName", "Lamp-1") }
        val sent = Device().devicetypeId("light").physicalId("p-1").custom(custom)

        val id = body<Device>(ask("createDevice") { ThinCloudManager.createDevice(sent, it) }, "createDevice").deviceId()
        // The local device row is named from deviceMeshName ("Lamp-1"), not from name ("Lamp").
        assertEquals("Lamp-1", db.deviceDao.getDeviceInfo(id).single().deviceName)

        // getDevice answers only its handler's log line
        val logged = mutableListOf<String>()
        // getDevice takes no collector, so a Timber tree records every log message to see its
        // handler's line.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        })
        ThinCloudManager.getDevice(id)
        // Passes only once a single line holds "getting devices", code=200 and the new device id.
        assertTrue(AppFixture.until { logged.any { "getting devices" in it && "code=200" in it && id in it } })
        // Removes every planted tree, so later tests no longer append to this list.
        Timber.uprootAll()
        // updateDeviceWithID also takes no collector, so the test idles 100 ms before listing
        // instead of waiting for an answer.
        ThinCloudManager.updateDeviceWithID(id, JsonObject().apply { addProperty("name", "Desk") })
        AppFixture.idle(100)
        val listed = body<List<Device>>(ask("getDevices") { ThinCloudManager.getDevices(it) }, "getDevices").single()
        // The update sent only "name", yet deviceMeshName is still "Lamp-1". The listed custom
        // data keeps the keys the update left out.
        assertEquals(listOf(id, "Desk", "Lamp-1"),
            listOf(listed.deviceId(), listed.custom()["name"].asString, listed.custom()["deviceMeshName"].asString))

        // A successful delete removes the local row as well as the cloud device, so both the table
        // and a fresh listing come back without it.
        assertTrue("deleteDevice" in ask("deleteDevice") { ThinCloudManager.deleteDevice(id, it) }.success)
        assertTrue(db.deviceDao.devices.none { it.deviceId == id })
        assertTrue(body<List<Device>>(ask("getDevices") { ThinCloudManager.getDevices(it) }, "getDevices").isEmpty())
    }

    @Test
    fun networkFileIsPutAndGotWithItsVersion() {
        signedIn("yuki@example.com")
        // A small network document. It is stored under the file name "meshNetwork", which
        // getNetworkFile reads back.
        val json = """{"meshUUID":"0A1B","nodes":[]}"""

        assertTrue("putNetworkFile" in ask("putNetworkFile") { ThinCloudManager.putNetworkFile("meshNetwork", json, it) }.success)

        val row = db.userDao.users.single { it.email == "yuki@example.com" }
        // The upload also saves the JSON on the user row, with a positive timestamp derived from
        // the server-time preferences signedIn stored.
        assertEquals(json, row.networkJson)
        assertTrue(row.timestamp > 0)
        // The same timestamp becomes the cloud user's networkJsonVersion, so the local row and the
        // cloud agree on the version.
        assertEquals(row.timestamp, self().custom().networkJsonVersion())
        val got = ask("getNetworkFile") { ThinCloudManager.getNetworkFile("meshNetwork", it) }
        // getNetworkFile answers with the raw body, read here as the exact text uploaded.
        assertEquals(json, body<ResponseBody>(got, "getNetworkFile").string())
    }

    @Test
    fun cloudErrorsReachCallersAsTheirMessages() {
        signedIn("noor@example.com")
        val missing = ask("getNetworkFile") { ThinCloudManager.getNetworkFile("meshNetwork", it) }
        // Nothing was uploaded for this user, so the error entry is the 404 code paired with the
        // cloud's message.
        assertEquals(404 to "File meshNetwork not found.", missing.error["getNetworkFile"])

        // Its answer is not waited for; a code only has to have been requested before the wrong
        // one is tried.
        ThinCloudManager.forgotPassword("noor@example.com", AppFixture.Answers())
        // A code that does not match answers 400, with a message starting with the exception name.
        val wrong = ask("verifyForgotPassword") { ThinCloudManager.verifyForgotPassword("noor@example.com", "x-secret-99", "000000x", it) }
        assertEquals(400, wrong.error.getValue("verifyForgotPassword").first)
        assertTrue(wrong.error.getValue("verifyForgotPassword").second!!.startsWith("CodeMismatchException"))

        // An account created but never confirmed cannot log in, and the error message names
        // UserNotConfirmedException.
        ThinCloudManager.createUser("kim@example.com", "secret-123", AppFixture.Answers())
        val unverified = ask("loginUser") { ThinCloudManager.loginUser("kim@example.com", "secret-123", it) }
        assertTrue(unverified.error.getValue("loginUser").second!!.contains("UserNotConfirmedException"))

        // a delete the cloud refuses leaves the local row flagged as deleted
        db.deviceDao.insertDevice(DeviceEntity().apply { deviceId = "gone"; deviceName = "Old" })
        // The cloud has no device "gone", so deleteDevice answers 404.
        val refused = ask("deleteDevice") { ThinCloudManager.deleteDevice("gone", it) }
        assertEquals(404, refused.error.getValue("deleteDevice").first)
        // getDeviceInfo no longer returns the row, while deviceDao.devices still lists it.
        assertTrue(db.deviceDao.getDeviceInfo("gone").isEmpty() && db.deviceDao.devices.any { it.deviceId == "gone" })
    }

    @Test
    fun anErrorPageThatIsNoJsonReachesCallersAsItsText() {
        // An HTML error page, which no JSON parser can read.
        val page = "<html><body>502 Bad Gateway</body></html>"
        val answers = AppFixture.Answers()
        // Calls the handler directly with a Retrofit error response, bypassing the network, to see
        // how it reports a body that is not JSON.
        GetUserHandler(answers).handle(ThinCloudManager.apiSpec.self, Response.error(502, page.toResponseBody()), null)
        // The error entry pairs 502 with the page text unchanged.
        assertEquals(502 to page, answers.error["getUser"])
    }
}
