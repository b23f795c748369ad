/*
 * Checks work that the app starts on its own while Home is open, by its effect on the cloud, the
 * local database and the engine's observers. runStarted takes the start intents the app gave
 * Android, finds the one for a service class, and builds and starts that service through
 * Robolectric. ivIndexMovesOn feeds a network-info event straight into MeshCore, and cloudIvIndex
 * downloads the network file and parses its hex ivIndex. Each test opens Home, provisions one
 * bulb, triggers the job and polls for the result.
 */
package com.renbevia.smartplus.appservice

import android.app.Service
import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.core.MeshCore
import com.google.gson.JsonParser
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.StartSteps
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshbridge.MeshBLEConnectionService
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

/** What runs by itself while Home is open: the network upload on a new IV index, the periodic poll. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val engine get() = MeshEngineManager.shared.mEngine

    /** Runs the service of [cls] the app last asked to start, as Android does. */
    private fun <T : Service> runStarted(cls: Class<T>) {
        // Pulls started-service intents one at a time until one names cls. Each pull consumes an
        // intent, so earlier ones for other services are dropped. If null ends the sequence with
        // no match, first throws NoSuchElementException.
        val intent = generateSequence { shadowOf(AppFixture.app).nextStartedService }.first { it.component?.className == cls.name }
        // create() then startCommand with flags 0 and start id 1, the call order Android uses for
        // a started service.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    /** The mesh moves on to IV index [iv], which the mesh SDK reports with its sequence number restarted. */
    private fun ivIndexMovesOn(iv: Int) = MeshCore.getInstance().onEventHandle(
        NetworkInfoUpdateEvent(MeshService.getInstance(), "com.telink.ble.mesh.EVENT_TYPE_NETWORKD_INFO_UPDATE", 0, iv))

    private fun cloudIvIndex(): Int {
        val answers = AppFixture.Answers()
        ThinCloudManager.getNetworkFile("meshNetwork", answers)
        check(AppFixture.until { "getNetworkFile" in answers.success })
        @Suppress("UNCHECKED_CAST") val file = (answers.success["getNetworkFile"] as Response<ResponseBody>).body()!!.string()
        // ivIndex is stored as a hex string, so "0A" would read as 10.
        return JsonParser.parseString(file).asJsonObject["ivIndex"].asString.toInt(16)
    }

    @Test
    fun theSyncServiceUploadsTheNetworkWhenItsIvIndexMovesOn() {
        val home = AppFixture.home("ivy@example.com")
        StartSteps.provision(home.get(), "T-Bulb-CT")
        check(AppFixture.until { engine.isNetworkConnected })
        // Started only after the network is connected, so the service can see the IV index change
        // that follows.
        runStarted(ThinCloudSyncService::class.java)
        // Baseline: the uploaded file holds IV index 0 before the event.
        assertEquals(0, cloudIvIndex())
        ivIndexMovesOn(1)
        // The upload follows the event without any further call, and the test polls until the
        // cloud copy shows 1.
        assertTrue(AppFixture.until { cloudIvIndex() == 1 })
        // The local user row records the new index too.
        assertEquals(1, AppDatabase.instance.userDao.users.single { it.email == "ivy@example.com" }.ivIndex)
        home.pause().stop().destroy() // cancels the periodic task, as leaving Home does
    }

    @Test
    fun thePeriodicTaskPollsTheFirstDevicesState() {
        val home = AppFixture.home("pat@example.com")
        StartSteps.provision(home.get(), "T-Bulb-RGB")
        // Keeps only ON_OFF_GET reports, so commands sent during setup do not count.
        val polled = mutableListOf<Any>()
        engine.observeEngineChanged(home.get(), cmdStateChangedHandler = { _, (cmd, onOff) ->
            if (cmd == MeshCommand.ON_OFF_GET) polled += onOff
        })
        // Idles for 30 minutes of app time before the connection service runs.
        AppFixture.idle(30 * 60 * 1000L)
        runStarted(MeshBLEConnectionService::class.java)
        // Passes only when exactly one poll has arrived, reporting 1 for the bulb just
        // provisioned.
        assertTrue(AppFixture.until { polled == listOf<Any>(1) })
    }
}
