/*
 * Checks two firmware update paths on the bench. CyMeshOtaManager updates a provisioned bulb by
 * name and reports progress, failure and success through OnOtaEventCallback. UnProvisionOtaManager
 * updates a bulb found by scanning, reporting start versions, progress and an end status. Images
 * made by image() begin with their version text, and the version read back through
 * MeshVersionRequestManager shows what was installed. Both update paths record into the shared
 * events list, which the first test clears between phases so that each assertion sees only its own
 * phase.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.MeshBench
import com.evbenia.meshenginelib.apihelper.ICyMeshDataEncryptionDecryption
import com.evbenia.meshenginelib.apihelper.OnOtaEventCallback
import com.telink.ota.fundation.StatusCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Firmware images start with their version text and a NUL byte. */
@RunWith(RobolectricTestRunner::class)
class OtaManagersTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private val events = mutableListOf<String>()

    /**
     * Always 1000 bytes long: the version text, then filler counting up from 0. Its first byte is
     * therefore the NUL after the text. For "2.2.0" that is 5 text bytes and 995 filler bytes,
     * which matches the totals of "/1000" below.
     */
    private fun image(version: String) = version.toByteArray() + ByteArray(1000 - version.length) { it.toByte() }

    /**
     * Stays null if the callback is not called within the 1000 ms run or gives no bytes.
     */
    private fun version(name: String): List<Byte>? {
        var version: List<Byte>? = null
        MeshVersionRequestManager.getDeviceVersion(name) { _, bytes, _, _ -> version = bytes?.toList() }
        MeshBench.run(1000)
        return version
    }

    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    @Test
    fun controlPointUpdateInstallsFirmwareAndStopsOnAbort() {
        MeshBench.provision("CY-Bulb-W")
        // The encryption and decryption hooks return the data as given, so the bench receives the
        // image bytes unchanged.
        val plain = object : ICyMeshDataEncryptionDecryption {
            override fun encryption(key: String, data: ByteArray, length: Int) = data
            override fun decryption(key: String, data: ByteArray, length: Int) = data
        }
        var stopAt = ""
        val callback = object : OnOtaEventCallback {
            override fun onProcess(p: Int, total: Int) {
                events += "$p/$total"
                // Stops the update from inside the progress callback as soon as the report matches
                // stopAt. An empty stopAt never matches.
                if (events.last() == stopAt) CyMeshOtaManager.stopOta()
            }
            override fun onFailed(msg: String) { events += "failed $msg" }
            override fun onSuccess() { events += "success" }
        }
        CyMeshOtaManager.startOta("CY-Bulb-W", image("2.2.0"), plain, callback)
        MeshBench.run(5000)
        // Six progress reports at multiples of 155 bytes, 155 to 930 out of 1000, then success.
        // The version then reads as the bytes 2, 2, 0.
        assertEquals((1..6).map { "${155 * it}/1000" } + "success", events)
        assertEquals(listOf<Byte>(2, 2, 0), version("CY-Bulb-W"))

        events.clear()
        CyMeshOtaManager.startOta("CY-Bulb-W", image("2.3.0"), plain, callback)
        MeshBench.run(1000)
        // Stopped after 1000 ms: the run that follows reports neither success nor failure, and the
        // version stays 2.2.0.
        CyMeshOtaManager.stopOta()
        MeshBench.run(5000)
        assertTrue(events.none { it == "success" || it.startsWith("failed") })
        assertEquals(listOf<Byte>(2, 2, 0), version("CY-Bulb-W"))

        // Stopped while the last chunk is on its way: the update goes no further, nor when the
        // bulb is connected again.
        events.clear()
        // 930 is the last progress report, so the stop comes while the final chunk is being sent.
        stopAt = "930/1000"
        CyMeshOtaManager.startOta("CY-Bulb-W", image("2.3.0"), plain, callback)
        MeshBench.run(5000)
        stopAt = ""
        assertEquals(listOf<Byte>(2, 2, 0), version("CY-Bulb-W"))
        // The extra run comes after the version read has connected to the bulb again. It shows
        // that the stopped update does not resume: no report is added and the version is
        // unchanged.
        MeshBench.run(5000)
        assertEquals((1..6).map { "${155 * it}/1000" }, events)
        assertEquals(listOf<Byte>(2, 2, 0), version("CY-Bulb-W"))

        CyMeshOtaManager.startOta("Nobody", image("2.3.0"), plain, callback)
        // A name not in the mesh fails at once, before any bench run.
        assertEquals("failed unknown device: Nobody", events.last())
    }

    @Test
    fun unprovisionedBulbIsUpdatedUnlessAlreadyOnThatVersion() {
        val uuid = MeshBench.scan().getValue("T-Bulb-RGB")
        val callback = object : OnUnProvisionOtaCallback {
            override fun onProgress(progress: Int) { events += "$progress" }
            override fun onStart(deviceVersion: String, cloudVersion: String) { events += "$deviceVersion -> $cloudVersion" }
            override fun onEnd(success: Boolean, msg: StatusCode?) { events += "$success $msg" }
        }
        // The device starts at 35.01.02, so the first update runs with progress in steps of 25 and
        // ends in SUCCESS. The second call finds the device already on 35.02.00 and ends with
        // FAIL_GET_VERSION_NEW without sending anything.
        UnProvisionOtaManager.startOta(uuid, image("35.02.00"), "35.02.00".toByteArray(), callback)
        MeshBench.run()
        UnProvisionOtaManager.startOta(uuid, image("35.02.00"), "35.02.00".toByteArray(), callback)
        MeshBench.run()
        UnProvisionOtaManager.release()
        assertEquals(listOf("35.01.02 -> 35.02.00", "0", "25", "50", "75", "100", "true SUCCESS",
            "35.02.00 -> 35.02.00", "false FAIL_GET_VERSION_NEW"), events)
    }
}
