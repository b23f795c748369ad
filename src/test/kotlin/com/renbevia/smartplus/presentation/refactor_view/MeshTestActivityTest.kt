/*
 * Opens the hidden mesh test screen from Home and checks what its buttons and switches do to the
 * shared mesh engine, the cloud network file and the stored settings. Each test signs in with its
 * own email, so the cloud file each test reads is its own. screen opens Home with a Kitchen room,
 * clicks the room count and builds the MeshTestActivity that the click started. tap clicks a view
 * and then idles, so that work started by the click can run before the checks. cloudFile fetches
 * the network file through ThinCloudManager and waits for a successful answer.
 */
package com.renbevia.smartplus.presentation.refactor_view

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.TestConstants
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import retrofit2.Response
import java.io.File

/** The hidden mesh test screen, opened by tapping the room count on Home. */
@RunWith(RobolectricTestRunner::class)
class MeshTestActivityTest {

    /**
     * A getter, so every use reads MeshEngineManager.shared.mEngine anew instead of keeping one
     * instance.
     */
    private val engine get() = MeshEngineManager.shared.mEngine

    /**
     * Home with the room Kitchen, with T-Bulb-RGB in it if [bulbs] (the bulb stays provisioned for
     * the rest of the process, so one test per class takes it), then the test screen.
     */
    private fun screen(email: String, bulbs: Boolean = false): MeshTestActivity {
        // Without bulbs, only the Kitchen group is created; no bulb is provisioned.
        val home = AppFixture.home(email)
        if (bulbs) provisionInto(home.get(), "Kitchen", "T-Bulb-RGB") else engine.createGroup("Kitchen")
        home.get().findViewById<View>(R.id.tvRoomCount).performClick()
        return opened(MeshTestActivity::class.java).get()
    }

    private fun MeshTestActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Half a second of idle after each click lets the screen's engine and cloud work run
        // before the test looks.
        AppFixture.idle(500)
    }

    /** The network file the cloud keeps for the signed-in user. */
    private fun cloudFile(): String {
        // Collects the ThinCloudManager answers. The wait ends once a success under getNetworkFile
        // is recorded, and its body is read as a string.
        val answers = AppFixture.Answers()
        ThinCloudManager.getNetworkFile("meshNetwork", answers)
        AppFixture.until { "getNetworkFile" in answers.success }
        @Suppress("UNCHECKED_CAST")
        return (answers.success["getNetworkFile"] as Response<ResponseBody>).body()!!.string()
    }

    @Test
    fun createThenOpenGivesANewNetworkWithItsMasterGroup() {
        val screen = screen("meshtest-create@example.com")
        screen.tap(R.id.btnCreate)
        screen.tap(R.id.btnOpen)
        // Create then Open leaves a network whose only group is the master group.
        assertEquals(listOf("SYLVANIA_ALL_DEVICE_GROUP"), engine.allGroupsIncludeMaster)
    }

    @Test
    fun connectJoinsTheBulbsAgain() {
        val screen = screen("meshtest-connect@example.com", bulbs = true)
        // The bulbs are disconnected first, so the Connect button has to join them again.
        engine.disconnectNetwork()
        AppFixture.until { !engine.isNetworkConnected }
        screen.tap(R.id.btnConnect)
        assertTrue(AppFixture.until { engine.isNetworkConnected })
    }

    @Test
    fun exportWritesTheNetworkWithItsRooms() {
        screen("meshtest-export@example.com").tap(R.id.exportMesh)
        // The exported JSON is taken from the log under the CypressEngine tag: the last message
        // starting with the export prefix.
        val export = ShadowLog.getLogsForTag("CypressEngine").last { it.msg.startsWith("exportNetworkFile {") }.msg
        assertTrue(export, export.contains("Kitchen"))
    }

    @Test
    fun putFileUploadsTheNetworkToTheCloud() {
        val screen = screen("meshtest-put@example.com")
        // The cloud copy holds no Kitchen before the upload, so finding it afterwards shows that
        // Put File sent it.
        assertTrue(!cloudFile().contains("Kitchen"))
        screen.tap(R.id.putFile)
        assertTrue(AppFixture.until { cloudFile().contains("Kitchen") })
    }

    @Test
    fun resetMakesAnEmptyNetworkUnderTheDeviceNames() {
        val screen = screen("meshtest-reset@example.com")
        // An old name is set first, so the check proves that Reset renamed the network.
        engine.mNetworkName = "Network_old"
        screen.tap(R.id.btnReset)
        val id = Settings.Secure.getString(screen.contentResolver, Settings.Secure.ANDROID_ID)
        // Reset names both the network and the provisioner after the device's ANDROID_ID.
        assertEquals("Network_$id / Provisioner_$id", "${engine.mNetworkName} / ${engine.mProvisionName}")
        assertEquals(emptyList<String>(), engine.allGroupsIncludeMaster)
    }

    @Test
    fun importTakesAPickedNetworkFileAndUploadsIt() {
        val screen = screen("meshtest-import@example.com")
        // The file is written into the screen's filesDir by the export callback, before Reset
        // empties the network.
        val file = File(screen.filesDir, "network.json")
        engine.exportNetworkFile { _, content -> file.writeText(content) }
        screen.tap(R.id.btnReset)
        assertEquals(emptyList<String>(), engine.allGroups)
        // A phone with shared storage: Import first opens the app's all-files access settings,
        // where the user grants it.
        ShadowEnvironment.addExternalDir("sdcard")
        val app = AppFixture.app
        // Leaves the all-files access op at its default mode, so access has not yet been granted
        // when Import is first tapped.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        screen.tap(R.id.btnImport)
        // Without the access, Import starts the app's all-files access settings instead of a file
        // picker.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(screen).nextStartedActivityForResult?.intent?.action)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        screen.tap(R.id.btnImport)
        // Once the permission is granted, Import starts a chooser, and its request code is used to
        // hand back the picked file.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        shadowOf(screen).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picked file's rooms come back into the engine, and the network is then uploaded to
        // the cloud.
        assertTrue(AppFixture.until { engine.allGroups == listOf("Kitchen") })
        assertTrue(AppFixture.until { cloudFile().contains("Kitchen") })
        // picked again through a document provider that gives no file path (the app's own)
        screen.tap(R.id.btnReset)
        assertEquals(emptyList<String>(), engine.allGroups)
        screen.tap(R.id.btnImport)
        // A content URI from the app's FileProvider, which carries no plain file path, is used for
        // the second import.
        val document = FileProvider.getUriForFile(screen, "com.renbevia.smartplus.eu.fileprovider", file)
        shadowOf(screen).callOnActivityResult(shadowOf(screen).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, Intent().setData(document))
        assertTrue(AppFixture.until { engine.allGroups == listOf("Kitchen") })
    }

    @Test
    fun switchesKeepTheirSettings() {
        val screen = screen("meshtest-switches@example.com")
        // Each of the five switches is tapped once.
        val switches = listOf(R.id.isMeshUpdate, R.id.sw_support_google, R.id.sw_send_cct, R.id.sw_allow_old_ver_provision, R.id.sw_read_dev_mesh_config)
        switches.forEach { screen.tap(it) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(screen)
        // After one tap each, all five settings read true. Two are read from TestConstants values
        // and three from the default shared preferences.
        assertEquals(listOf(true, true, true, true, true),
            listOf(TestConstants.isMeshUpdateTest, TestConstants.allowOldVerProvision, prefs.getBoolean(TestConstants.supportGoogleProvision, false),
                prefs.getBoolean(TestConstants.testUIEnable, false), prefs.getBoolean(TestConstants.readDevMeshConfig, false)))
        // A separately built screen shows every switch checked, so their state is read back from
        // the stored settings.
        val again = Robolectric.buildActivity(MeshTestActivity::class.java).setup().get()
        assertTrue(switches.all { again.findViewById<CompoundButton>(it).isChecked })
    }
}
