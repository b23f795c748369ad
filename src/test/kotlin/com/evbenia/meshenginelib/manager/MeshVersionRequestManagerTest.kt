package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.MeshBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeshVersionRequestManagerTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    /** Text versions of "T-" bulbs come as one byte per number, like the raw bytes of the others. */
    @Test
    fun firmwareVersionIsReadOverGatt() {
        MeshBench.provision("T-Bulb-CT")
        MeshBench.provision("CY-Bulb-W")
        val results = mutableListOf<String>()
        for (name in listOf("T-Bulb-CT", "CY-Bulb-W", "Nobody")) {
            MeshVersionRequestManager.getDeviceVersion(name) { ok, version, _, bleName -> results += "$ok ${version?.toList()} $bleName" }
            MeshBench.run(1000)
        }
        assertEquals(listOf("true [35, 1, 2] T-Bulb-CT", "true [2, 1, 0] CY-Bulb-W", "false null "), results)
    }

    /** A name too short to tell the chip by is read over GATT, whole; a version text that isn't numbers fails the read. */
    @Test
    fun shortNamesAreReadWholeAndOtherVersionTextsFail() {
        MeshBench.stop()
        val bulbs = File.createTempFile("bulbs", ".json")
        bulbs.writeText("""{"bulbs": [
            {"name": "T", "mac": "00:A0:50:10:00:07", "uuid": "000007005a6b7c8d9e0fa1b2c3d40007", "models": ["onoff"], "version": "2.1.0"},
            {"name": "T-Bulb-V", "mac": "A4:C1:38:10:00:08", "uuid": "000008005a6b7c8d9e0fa1b2c3d40008", "models": ["onoff"], "version": "V35.01.02"}]}""")
        System.setProperty("telink.bulbs", bulbs.path)
        MeshBench.start()
        System.clearProperty("telink.bulbs")
        MeshBench.provision("T")
        MeshBench.provision("T-Bulb-V")
        val results = mutableListOf<String>()
        for (name in listOf("T", "T-Bulb-V")) {
            MeshVersionRequestManager.getDeviceVersion(name) { ok, version, _, bleName -> results += "$ok ${version?.toList()} $bleName" }
            MeshBench.run(1000)
        }
        assertEquals(listOf("true [2, 1, 0] T", "false null "), results)
    }
}
