/*
 * Checks the search helper's timed mode and single mode against the simulated bulbs.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.MeshBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshDeviceSearchHelperTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    @Test
    fun scanReportsUnprovisionedBulbsThenEnds() {
        val events = mutableListOf<String>()
        // Timed scan: all three unprovisioned bulbs are found in this order, then ON_END once the
        // 1 s timeout passes within the 3 s run.
        MeshDeviceSearchHelper.start(timeout = 1000) { type, device, _ -> events += "$type ${device?.device?.name}" }
        MeshBench.run()
        assertEquals(listOf("ON_FOUND T-Bulb-CT", "ON_FOUND T-Bulb-RGB", "ON_FOUND CY-Bulb-W", "ON_END null"), events)

        events.clear()
        // Expected to stop after the first bulb; no timeout is passed, and 15 s of clock pass
        // before the check.
        MeshDeviceSearchHelper.start(single = true) { type, device, _ -> events += "$type ${device?.device?.name}" }
        MeshBench.run(15_000)
        assertEquals(listOf("ON_FOUND T-Bulb-CT", "ON_END null"), events)
    }
}
