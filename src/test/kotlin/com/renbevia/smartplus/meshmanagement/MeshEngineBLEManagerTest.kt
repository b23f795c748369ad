/*
 * Checks MeshEngineBLEManager.shared's BLE scan and its update of a bulb that is not yet
 * provisioned, and MeshConfigManager's remote config. scan registers a single observer that
 * records found devices by name and every update progress report, runs the scan until both test
 * bulbs appear, then stops it. The update test reads those reports back in order. The config test
 * fetches once with the local server up and once with it stopped, and expects the same config both
 * times.
 */
package com.renbevia.smartplus.meshmanagement

import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BLEDeviceCategory
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BLEDeviceType
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BLEOTAStatus
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.telink.ota.fundation.StatusCode
import kotlinx.coroutines.runBlocking
import localserver.LocalFileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MeshEngineBLEManager's scan and unprovisioned OTA, as AddDevice runs them, and MeshConfigManager's remote config. */
@RunWith(RobolectricTestRunner::class)
class MeshEngineBLEManagerTest {
    /**
     * New per test instance, so each test starts with empty maps.
     */
    private val found = mutableMapOf<String, LEDBleDevice>()
    private val upgrades = mutableListOf<Triple<BLEOTAStatus, Int, StatusCode>>()

    private fun scan() {
        AppFixture.phoneReady()
        MeshEngineBLEManager.shared.observeBLEManagerChanged(MeshBulbs.owner(), { _, device -> found[device.deviceName] = device },
            { status, percent, code -> upgrades += Triple(status, percent, code) })
        MeshEngineBLEManager.shared.startBLEScan()
        until { found.keys.containsAll(listOf("T-Bulb-CT", "T-Bulb-RGB")) }
        MeshEngineBLEManager.shared.stopBLEScan()
        // Lets callbacks still pending from the scan run before the test reads the maps.
        AppFixture.idle()
    }

    @Test
    fun scanReportsUnprovisionedBulbs() {
        scan()
        val bulb = found.getValue("T-Bulb-CT")
        assertEquals(BLEDeviceType.MESH_UNPROVISIONED, bulb.deviceType)
        assertEquals(BLEDeviceCategory.TELINK, bulb.deviceCategory)
        assertEquals("A4:C1:38:10:00:01", bulb.macAddress)
        // The UUID the BLE manager reports must equal the one the mesh engine's own scan gives for
        // the same bulb.
        assertEquals(MeshBulbs.scan("T-Bulb-CT").getValue("T-Bulb-CT"), bulb.uuid)
    }

    @Test
    fun unprovisionedBulbIsUpdatedOnce() {
        scan()
        val image = "stubs/localserver/files/firmware/mesh/T-Bulb-RGB_35.02.00.bin"
        // With null as the third argument the update runs to the end. Progress reports 0, 25, 50,
        // 75 and 100, then a final 100 with IN_SUCCESS.
        MeshEngineBLEManager.shared.startUnprovisionedOTAUpgrade(image, found.getValue("T-Bulb-RGB"), null)
        until { upgrades.any { it.first != BLEOTAStatus.IN_PROGRESS } }
        assertEquals(listOf(0, 25, 50, 75, 100, 100), upgrades.map { it.second })
        assertEquals(Triple(BLEOTAStatus.IN_SUCCESS, 100, StatusCode.SUCCESS), upgrades.last())

        upgrades.clear()
        // The third argument is the bytes of "35.02.00", the version the image name carries. The
        // update then stops at once with a single IN_ERROR report at 0 percent.
        MeshEngineBLEManager.shared.startUnprovisionedOTAUpgrade(image, found.getValue("T-Bulb-RGB"), "35.02.00".toByteArray())
        until { upgrades.isNotEmpty() }
        assertEquals(listOf(Triple(BLEOTAStatus.IN_ERROR, 0, StatusCode.FAIL_GET_VERSION_NEW)), upgrades)
    }

    @Test
    fun meshConfigComesFromTheServerOrElseFromItsCache() {
        LocalFileServer.start()
        val remote = runBlocking { MeshConfigManager.requestMeshConfig() }
        assertNotNull(remote)
        // The server's config gives maxBrightness 100.
        assertEquals(100, remote!!.maxBrightness)
        // With the server stopped, the request still returns a config equal to the first, and
        // meshConfigFlow holds it.
        LocalFileServer.stop()
        assertEquals(remote, runBlocking { MeshConfigManager.requestMeshConfig() })
        assertEquals(remote, MeshConfigManager.meshConfigFlow.value)
    }
}
