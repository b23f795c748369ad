package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.MeshBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
