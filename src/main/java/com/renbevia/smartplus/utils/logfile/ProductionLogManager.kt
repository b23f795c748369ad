/*
 * Copies the device log from a logcat child process into a text file in app storage, keeping only
 * some lines. start runs on the IO dispatcher and reads until the stream ends, skipping its body
 * while the shared flag is set. It then resets the flag and calls clear.
 */
package com.renbevia.smartplus.utils.logfile

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.utils.LogUtil
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProductionLogManager {
    /**
     * True while start is reading; a call made then returns without doing anything.
     */
    var IS_START: Boolean = false
    suspend fun start() = withContext(Dispatchers.IO) {
        if (!IS_START) {
            IS_START = true

            val context = SmartPlusApplication.appContext
            val filesDir = context.filesDir
            val logFile = File(filesDir, "RenbeviaLogcatPro.txt")
            val commands = arrayOf<String>("logcat", "-v", "threadtime")

            val process = ProcessBuilder(*commands)
                .start()
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))

            LogUtil.e("startWriteFile")

            var line: String? = null
            try {
                // Each line read is stored in line, and the loop stops when readLine returns null
                // at end of stream.
                while (reader.readLine()?.let { line = it } != null) {
                    line?.let { logLine ->
                        val logcatInfo = LogcatInfo.create(logLine)

                        // Lines for which create returns null are dropped. The tag test is a
                        // substring check on the comma-joined string, so a tag such as "Bluetooth"
                        // also matches.
                        run {
                            // Keep lines of this process or of the listed Bluetooth/system tags
                            if (logcatInfo != null && ((android.os.Process.myPid()
                                    .toString() == logcatInfo.pid)
                                        || logcatInfo.tag.toString() in "SmartHome,BtGatt.GattService,BluetoothGatt,GATT,BtGatt.ScanManager,BluetoothAdapter,ScanRecord,BtGatt.ContextMap,BluetoothEventManager,BluetoothRemoteDevices,BluetoothUtils,Exception,runtime")
                            ) {
                                // The file is kept between runs, so new lines are added after
                                // older ones.
                                if (logFile.exists()) {
                                    logFile.appendText("" + logcatInfo.toString() + "\n")
                                } else {
                                    logFile.writeText("" + logcatInfo.toString() + "\n")
                                }
                            }
                        }
                    }
                }
            } finally {
                // Closed however the loop ends, also when a read or write throws.
                reader.close()
                process.destroy()
            }
            // The flag is reset so that a later start can run again.
            IS_START = false
            LogUtil.e("stopWriteFail")
            ProductionLogManager.clear()

        }
    }

    // Clears the logcat buffer
    suspend fun clear() = withContext(Dispatchers.IO) {
        // Empties the logcat buffer, then waits for the command to exit and returns the finished
        // Process.
        val commands = arrayOf<String>("logcat", "-c")
        val process = ProcessBuilder(*commands)
            .start()
        process.waitFor()
        process
    }
}
