/*
 * parseFromBytes walks the raw advertising bytes once and fills a list of 16-bit service UUIDs, a
 * map of service data and a map of manufacturer data, which the getters then look up; other AD
 * types are skipped. The UUIDs are expanded onto the Bluetooth base UUID, so lookups need that
 * full 128-bit form. A later structure with the same UUID or manufacturer id replaces an earlier
 * one.
 */
package com.evbenia.meshenginelib.telinkotabase

import android.os.ParcelUuid
import java.util.UUID

/**
 * The parts of an advertising record (Bluetooth Core Supplement, Part A) the scan needs: service
 * UUIDs, service data and manufacturer specific data.
 */
class DeviceScanRecord private constructor(
    val serviceUuids: List<ParcelUuid>?,
    private val serviceData: Map<ParcelUuid, ByteArray>,
    private val manufacturerData: Map<Int, ByteArray>
) {
    fun getServiceData(uuid: ParcelUuid): ByteArray? = serviceData[uuid]

    fun getManufacturerSpecificData(manufacturerId: Int): ByteArray? = manufacturerData[manufacturerId]

    companion object {
        private const val BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb"

        /** Reads the AD structures (length, type, data) up to the end or a zero length. */
        fun parseFromBytes(scanRecord: ByteArray): DeviceScanRecord {
            val uuids = mutableListOf<ParcelUuid>()
            val serviceData = mutableMapOf<ParcelUuid, ByteArray>()
            val manufacturerData = mutableMapOf<Int, ByteArray>()
            var i = 0
            // A zero length byte, as in the padding after the last structure, ends parsing.
            while (i < scanRecord.size && scanRecord[i].toInt() != 0) {
                val length = scanRecord[i].toInt() and 0xFF
                // Parsing stops at a structure that would overrun: length 5 at i=28 of 32 bytes
                // needs index 33.
                if (i + length >= scanRecord.size) break
                // The data is the bytes after the type byte, and a length of 1 gives an empty
                // array.
                val data = scanRecord.copyOfRange(i + 2, i + 1 + length)
                when (scanRecord[i + 1].toInt() and 0xFF) {
                    // Each UUID takes two little-endian bytes, and an odd trailing byte is
                    // ignored.
                    0x02, 0x03 -> for (j in 0 until data.size / 2) uuids += uuid16(data, 2 * j)
                    0x16 -> if (data.size >= 2) serviceData[uuid16(data, 0)] = data.copyOfRange(2, data.size)
                    0xFF -> if (data.size >= 2) {
                        // The first two bytes are the company id, little-endian, so 0x11 0x02
                        // gives 0x0211.
                        manufacturerData[(data[0].toInt() and 0xFF) or (data[1].toInt() and 0xFF shl 8)] = data.copyOfRange(2, data.size)
                    }
                }
                i += length + 1
            }
            // No UUIDs gives null rather than an empty list.
            return DeviceScanRecord(uuids.ifEmpty { null }, serviceData, manufacturerData)
        }

        private fun uuid16(data: ByteArray, offset: Int): ParcelUuid {
            val value = (data[offset].toInt() and 0xFF) or (data[offset + 1].toInt() and 0xFF shl 8)
            // Bytes 0x28 0x18 give "00001828-0000-1000-8000-00805f9b34fb", in lowercase to match
            // the tail.
            return ParcelUuid(UUID.fromString("0000%04x".format(value) + BASE_UUID_TAIL))
        }
    }
}
