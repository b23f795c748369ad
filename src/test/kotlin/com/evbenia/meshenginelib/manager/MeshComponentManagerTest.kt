/*
 * Each test starts the library and sets a status listener that records on-off, lightness, CTL, HSL
 * and phase reports as text. It then provisions two bulbs into Living and clears the record, so
 * only the test's own commands count. The light test compares the per-call answers and the
 * listener's log against the same eight expectations, then reads the stored node state. Each
 * command is followed by a 500 ms run, during which its answer arrives.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.MeshBench
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lights driven by name as the app's Set/Get actions do, with the engine's status listener. */
@RunWith(RobolectricTestRunner::class)
class MeshComponentManagerTest {
    /**
     * Filled by the listener and cleared after provisioning, so reports caused by provisioning are
     * not counted.
     */
    private val heard = mutableListOf<String>()

    @Before
    fun start() {
        MeshBench.start()
        // Set before provisioning, so reports during provisioning reach it too and are dropped by
        // the clear.
        MeshComponentManager.onStatusChangeListener = object : MeshComponentManager.OnStatusChangeListener {
            // The connection, crash, reconnect and sequence callbacks are left empty and record
            // nothing.
            override fun onProxyConnect(isConnected: Boolean) {}
            override fun onOnOff(nodeInfo: NodeInfo, status: Int) { heard += "onOff ${nodeInfo.name} $status" }
            override fun onLightness(nodeInfo: NodeInfo, presentLightness: Int, targetLightness: Int, remainingTime: Int) {
                heard += "lightness ${nodeInfo.name} $presentLightness"
            }
            override fun onCTL(nodeInfo: NodeInfo, presentLightness: Int, presentTemp: Int, targetLightness: Int, targetTemp: Int, remainingTime: Int) {
                heard += "ctl ${nodeInfo.name} $presentLightness $presentTemp"
            }
            override fun onMeshCrashed() {}
            override fun onHSL(nodeInfo: NodeInfo, hue: Int, saturation: Int, lightness: Int, remainingTime: Int) {
                heard += "hsl ${nodeInfo.name} $hue $saturation $lightness"
            }
            override fun onNodePhaseStatus(event: NodePhaseStatusChangedEvent) {
                heard += "phase ${event.nodeInfo.name} ${event.status} ${event.phase}"
            }
            override fun onReconnectReachThreshold() {}
            override fun onMeshSeqChanged(ivIndex: Int, sequenceNumber: Int) {}
        }
        MeshBench.provision("T-Bulb-CT")
        MeshBench.provision("T-Bulb-RGB")
        heard.clear()
    }

    @After
    fun stop() = MeshBench.stop()

    @Test
    fun lightsAnswerByNameForBulbAndGroup() {
        val answers = mutableListOf<String>()
        val lamp = "T-Bulb-CT"
        val strip = "T-Bulb-RGB"
        // Turns the lamp off, so both the answer and the listener report 0.
        MeshComponentManager.setOnOff(lamp, false, true) { _, node, onOff -> answers += "${node.name} $onOff" }
        MeshBench.run(500)
        MeshComponentManager.getOnOff(lamp) { _, node, onOff -> answers += "${node.name} $onOff" }
        MeshBench.run(500)
        // Sent to the group Living: both bulbs answer, the lamp first, each with 32768.
        MeshComponentManager.setLightness("Living", 32768, true) { _, node, present, _, _ -> answers += "${node.name} $present" }
        MeshBench.run(500)
        // The answer carries lightness 65535 and temperature 3000 as sent.
        MeshComponentManager.setCTL(lamp, 65535, 3000, 0, true) { _, node, l, _, t, _, _ -> answers += "${node.name} $l $t" }
        MeshBench.run(500)
        MeshComponentManager.getCTL(lamp) { _, node, l, _, t, _, _ -> answers += "${node.name} $l $t" }
        MeshBench.run(500)
        // HSL goes to the strip only, and the values come back unchanged.
        MeshComponentManager.setHSL(strip, 21845, 65535, 32768, true) { _, node, h, s, l, _ -> answers += "${node.name} $h $s $l" }
        MeshBench.run(500)
        MeshComponentManager.getHSL(strip) { _, node, h, s, l, _ -> answers += "${node.name} $h $s $l" }
        MeshBench.run(500)
        // An unknown name is refused with false and no callback, so Nobody never enters answers.
        assertFalse(MeshComponentManager.getBrightness("Nobody") { _, _, _, _, _ -> answers += "Nobody" })

        assertEquals(listOf("$lamp 0", "$lamp 0", "$lamp 32768", "$strip 32768", "$lamp 65535 3000", "$lamp 65535 3000",
            "$strip 21845 65535 32768", "$strip 21845 65535 32768"), answers)
        // The listener's log matches the answers entry for entry: each set and each get gives one
        // report per answering bulb.
        assertEquals(listOf("onOff $lamp 0", "onOff $lamp 0", "lightness $lamp 32768", "lightness $strip 32768",
            "ctl $lamp 65535 3000", "ctl $lamp 65535 3000", "hsl $strip 21845 65535 32768", "hsl $strip 21845 65535 32768"), heard)
        val node = MeshDeviceManager.getDeviceByName(lamp)!!
        // The stored node does not hold the raw values: after the CTL command onOff is 1, and lum
        // and temp are expected as 100 and 11, not the 65535 and 3000 sent.
        assertEquals(listOf(1, 100, 11), listOf(node.onOff, node.lum, node.temp))
    }

    @Test
    fun nodePhaseIsQueried() {
        // The phase query for the strip must bring one report with status 0 and phase 0 within 500
        // ms.
        MeshComponentManager.sendGetNodePhaseCommand("T-Bulb-RGB")
        MeshBench.run(500)
        assertEquals(listOf("phase T-Bulb-RGB 0 0"), heard)
    }
}
