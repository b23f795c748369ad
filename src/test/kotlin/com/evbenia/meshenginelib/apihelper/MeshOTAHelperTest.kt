/*
 * Updates a bulb's firmware over GATT with a made-up image and reads its version back. It then
 * checks that an image with no version text is refused.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.MeshBench
import com.evbenia.meshenginelib.manager.MeshVersionRequestManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshOTAHelperTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    /** Images start with their version text and a NUL byte; one without is refused. */
    @Test
    fun gattUpdateInstallsNewFirmware() {
        val lamp = MeshBench.provision("T-Bulb-CT")
        val events = mutableListOf<String>()
        // The image is the text 35.02.00 followed by 500 zero bytes, the first of which ends the
        // version text.
        MeshOTAHelper.startOta(lamp, "35.02.00".toByteArray() + ByteArray(500)) { type, progress -> events += "$type $progress" }
        MeshBench.run()
        // Progress in steps of 25 from 0 to 100 (five events), then SUCCESS with 100.
        assertEquals((0..100 step 25).map { "PROGRESS $it" } + "SUCCESS 100", events)
        var version: List<Byte>? = null
        MeshVersionRequestManager.getDeviceVersion("T-Bulb-CT") { _, bytes, _, _ -> version = bytes?.toList() }
        MeshBench.run()
        // The version read back holds the three numbers of the text as bytes.
        assertEquals(listOf<Byte>(35, 2, 0), version)

        // The first byte is already NUL, so the image has no version text and the update must end
        // in FAILED.
        MeshOTAHelper.startOta(lamp, ByteArray(500)) { type, _ -> events += "$type" }
        MeshBench.run()
        assertEquals("FAILED", events.last())
    }
}
