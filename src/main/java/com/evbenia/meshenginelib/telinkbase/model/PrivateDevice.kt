package com.evbenia.meshenginelib.telinkbase.model

/**
 * Devices whose composition data the app knows beforehand, found by the product id in bytes 2-3 (LE)
 * of the device UUID. In private mode (setting IS_PRIVATE_MODE) they are bound without reading it.
 */
enum class PrivateDevice(private val pid: Int, private val elements: List<List<Int>>) {
    /** On/off, level, lightness and CTL on the primary element, CTL temperature on the second. */
    CT_LIGHT(0x0001, listOf(listOf(0x1000, 0x1002, 0x1300, 0x1303), listOf(0x1306))),
    /** On/off, level, lightness and HSL on one element. */
    HSL_LIGHT(0x0002, listOf(listOf(0x1000, 0x1002, 0x1300, 0x1307)));

    /** Composition data page 0 of the device. */
    val cpsData: ByteArray
        get() = compositionBytes(pid, elements.map { it to emptyList<Int>() })

    companion object {
        fun filter(deviceUUID: ByteArray): PrivateDevice? {
            val pid = (deviceUUID[2].toInt() and 0xFF) or (deviceUUID[3].toInt() and 0xFF shl 8)
            return values().firstOrNull { it.pid == pid }
        }
    }
}

/**
 * Composition data page 0 bytes: CID 0, PID, VID 0, CRPL 0x20, features relay/proxy/friend, then per
 * element its location (0), SIG model count, vendor model count and the model ids, all little-endian.
 */
internal fun compositionBytes(pid: Int, elements: List<Pair<List<Int>, List<Int>>>): ByteArray {
    val out = mutableListOf(0, 0, pid, pid shr 8, 0, 0, 0x20, 0, 0x07, 0)
    for ((sig, vendor) in elements) {
        out += listOf(0, 0, sig.size, vendor.size)
        sig.forEach { out += listOf(it, it shr 8) }
        vendor.forEach { out += listOf(it, it shr 8, it shr 16, it shr 24) }
    }
    return ByteArray(out.size) { out[it].toByte() }
}
