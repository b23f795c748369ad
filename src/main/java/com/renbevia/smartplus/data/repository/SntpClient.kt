package com.renbevia.smartplus.data.repository

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A simple NTP client (RFC 4330, one request): asks a time server for the time and keeps it with
 * the moment it was taken, so the server's time can be carried forward on the phone's monotonic
 * clock.
 */
class SntpClient {
    /** The server's time when the answer came, in milliseconds since 1970. */
    var ntpTime: Long = 0
        private set

    /** SystemClock.elapsedRealtime() when the answer came. */
    var ntpTimeReference: Long = 0
        private set

    /** Asks the time server at host:port; false when it does not answer within [timeoutMs]. */
    fun requestTime(host: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val buffer = ByteArray(48)
                buffer[0] = 0x1B // no leap warning, version 3, client mode
                val requestTime = System.currentTimeMillis()
                val requestTicks = SystemClock.elapsedRealtime()
                writeTimestamp(buffer, 40, requestTime)
                socket.send(DatagramPacket(buffer, buffer.size, InetAddress.getByName(host), port))
                val response = DatagramPacket(buffer, buffer.size)
                socket.receive(response)
                val responseTicks = SystemClock.elapsedRealtime()
                val responseTime = requestTime + (responseTicks - requestTicks)
                val originate = readTimestamp(buffer, 24)
                val receive = readTimestamp(buffer, 32)
                val transmit = readTimestamp(buffer, 40)
                // half the difference of the two one-way offsets
                val clockOffset = ((receive - originate) + (transmit - responseTime)) / 2
                ntpTime = responseTime + clockOffset
                ntpTimeReference = responseTicks
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0..3) value = (value shl 8) or (buffer[offset + i].toLong() and 0xFF)
        return value
    }

    companion object {
        /** Seconds from 1900 (NTP's epoch) to 1970. */
        private const val OFFSET_1900_TO_1970 = 2208988800L
    }
}
