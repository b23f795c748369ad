package com.evbenia.meshenginelib

import java.util.zip.CRC32

/**
 * CRC-32 (the zip/Ethernet polynomial) of a firmware image; the update's VERIFY command carries it so
 * the device can check what it received.
 */
object Crc32Utils {
    fun getCrc32(data: ByteArray): Int = CRC32().apply { update(data) }.value.toInt()
}
