/*
 * Checks UnitConvert's mappings between percent and the mesh's lightness, level and temperature
 * values, and its transition and delay time bytes.
 */
package com.evbenia.meshenginelib.telinkbase.model

import org.junit.Assert.assertEquals
import org.junit.Test

/** The conversions MeshCore and the component managers apply to every status and set message. */
class UnitConvertTest {
    @Test
    fun lightnessLevelAndTemperatureMapToPercent() {
        // Every percent from 0 to 100 must survive a round trip through lightness unchanged.
        for (lum in 0..100) assertEquals(lum, UnitConvert.lightness2lum(UnitConvert.lum2lightness(lum)))
        assertEquals(listOf(0, 32768, 65535), listOf(0, 50, 100).map { UnitConvert.lum2lightness(it) })
        assertEquals(listOf(0, 50, 100), listOf<Short>(-32768, 0, 32767).map { UnitConvert.level2lum(it) })
        assertEquals(listOf(0, 50, 100), listOf(800, 10400, 20000).map { UnitConvert.tempToTemp100(it) })
    }

    @Test
    fun transitionAndDelayTimesAreEncoded() {
        val ms = listOf(0, 250, 6200, 7000, 90_000, 1_200_000)
        val data = ms.map { UnitConvert.transitionTimeMsToData(it).toInt() and 0xFF }
        // Bits 7-6 of the transition byte select a step of 100 ms, 1 s, 10 s or 10 min, and bits
        // 5-0 count the steps. For example, 0x3E is 62 × 100 ms, 0x89 is 9 × 10 s, and 250 ms
        // becomes 2 steps and decodes as 200.
        assertEquals(listOf(0x00, 0x02, 0x3E, 0x47, 0x89, 0xC2), data)
        assertEquals(listOf(0, 200, 6200, 7000, 90_000, 1_200_000), data.map { UnitConvert.dataToTransitionTimeMs(it.toByte()) })
        // 0x7F has a step count of 0x3F, which decodes to 0.
        assertEquals(0, UnitConvert.dataToTransitionTimeMs(0x7F))
        // The delay is counted in 5 ms units, so 100 ms gives 20. 5000 ms would need 1000 units
        // and is held at 255.
        assertEquals(listOf(20, 255), listOf(100, 5000).map { UnitConvert.delayTimeMsToData(it).toInt() and 0xFF })
    }
}
