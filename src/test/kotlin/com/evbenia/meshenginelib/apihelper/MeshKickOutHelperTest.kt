/*
 * Kicks out two provisioned bulbs one after the other. It then checks both callbacks, an empty
 * device list and that both bulbs are found again by a scan as unprovisioned.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.MeshBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshKickOutHelperTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    /** A relayed node ends the kick-out with its reset status, the directly connected one by disconnecting. */
    @Test
    fun kickedOutBulbsLeaveTheMesh() {
        val lamp = MeshBench.provision("T-Bulb-CT")
        val strip = MeshBench.provision("T-Bulb-RGB")
        val done = mutableListOf<String>()
        MeshKickOutHelper.kickOut(strip) { done += "strip" }
        MeshBench.run(1000)
        MeshKickOutHelper.kickOut(lamp) { done += "lamp" }
        MeshBench.run(1000)
        // Each callback fires within its own 1000 ms run, so the order follows the order of the
        // calls.
        assertEquals(listOf("strip", "lamp"), done)
        assertTrue(MeshDeviceHelper.allDevice.isEmpty())
        // The fresh scan also finds CY-Bulb-W, which was never provisioned.
        assertEquals(setOf("T-Bulb-CT", "T-Bulb-RGB", "CY-Bulb-W"), MeshBench.scan().keys)
    }
}
