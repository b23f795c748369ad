package com.evbenia.meshenginelib.telinkbase.model

/**
 * Conversions between the values of mesh messages (Mesh Model specification units) and the
 * percentages NodeInfo keeps (lum, temp).
 */
object UnitConvert {
    private const val TEMP_MIN = 800
    private const val TEMP_MAX = 20000

    /** Step resolutions of a transition time byte (bits 6-7): 100 ms, 1 s, 10 s, 10 min. */
    private val STEP_MS = intArrayOf(100, 1000, 10_000, 600_000)

    /** Lightness 0..65535 to percent 0..100, rounded. */
    fun lightness2lum(lightness: Int): Int = (lightness * 100 + 32767) / 65535

    /** Percent 0..100 to lightness 0..65535, rounded, so lightness2lum gives the percent back. */
    fun lum2lightness(lum: Int): Int = (lum * 65535 + 50) / 100

    /** Generic level -32768..32767 to percent. */
    fun level2lum(level: Short): Int = lightness2lum(level + 32768)

    /** Colour temperature 800..20000 K to percent of that range, rounded. */
    fun tempToTemp100(temp: Int): Int = ((temp - TEMP_MIN) * 100 + (TEMP_MAX - TEMP_MIN) / 2) / (TEMP_MAX - TEMP_MIN)

    /** A transition time byte (steps in bits 0-5, 0x3F meaning unknown) to milliseconds. */
    fun dataToTransitionTimeMs(data: Byte): Int {
        val steps = data.toInt() and 0x3F
        return if (steps == 0x3F) 0 else steps * STEP_MS[data.toInt() shr 6 and 3]
    }

    /** Milliseconds to a transition time byte, in the finest resolution that holds them (at most 62 steps). */
    fun transitionTimeMsToData(ms: Int): Byte {
        for (resolution in STEP_MS.indices) {
            val steps = ms / STEP_MS[resolution]
            if (steps <= 0x3E) return (resolution shl 6 or steps).toByte()
        }
        return (3 shl 6 or 0x3E).toByte()
    }

    /** Milliseconds to a delay byte, which counts 5 ms steps (at most 255). */
    fun delayTimeMsToData(ms: Int): Byte = minOf(ms / 5, 255).toByte()
}
