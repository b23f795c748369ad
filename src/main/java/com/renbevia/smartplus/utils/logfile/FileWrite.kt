/*
 * Appends formatted log entries, one at a time, to a text file in the app's private storage, and
 * moves that file into a zip once it grows large. save builds each entry on the calling thread.
 * Then, on the main dispatcher, it pushes a write task onto mQueue and runs the queue head.
 * writeFile uses isProcessing so only one write runs at once. Its finally block removes the
 * finished head and starts the next. throwableError turns a throwable into stack-trace text of
 * bounded length.
 */
package com.renbevia.smartplus.utils.logfile

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.zipFrom
import com.renbevia.smartplus.ext.zipOutputStream
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.LogUtil
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileWrite {
    /**
     * Pending write tasks in arrival order; the head stays queued while it runs and is removed
     * only in writeFile's finally block.
     */
    val mQueue = ConcurrentLinkedQueue<suspend () -> Unit>()
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile
    var isProcessing = false
    /**
     * Log size that triggers zipping: 1024 * 1024 * 25 = 26,214,400 bytes.
     */
    private var zipSize = 1024 * 1024 * 25

    companion object {
        /**
         * Without this the getter's JVM name would be getInstance and would clash with the
         * function below.
         */
        @get:JvmName("instance")
        val instance: FileWrite by lazy { FileWrite() }
        fun getInstance() = instance
    }

    val fileDirectory = File(SmartPlusApplication.appContext.filesDir, "appLog")
    val logFile: File by lazy {
        File(fileDirectory, "RenbeviaLog.txt")
    }
    val zipFile: File by lazy {
        File(fileDirectory, "RenbeviaLog.zip")
    }
    val allZipFile: File =
        File(SmartPlusApplication.appContext.filesDir, "com.renbevia.log.zip")

    fun initFile() {
        scope.launch(Dispatchers.IO) {
            if (!fileDirectory.exists()) {
                LogUtil.e("make fileDirectory")
                fileDirectory.mkdir()
            }
        }
    }

    enum class Level(val level: String) {
        VERBOSE("VERBOSE"),
        DEBUG("DEBUG"),
        INFO("INFO"),
        WARN("WARN"),
        ERROR("ERROR"),
        ASSERT("ASSERT")
    }

    fun save(
        msg: String,
        level: Level? = Level.DEBUG,
        timestamp: String = AppTools.timestampToString()
    ) {
        LogUtil.d(msg, "FileWrite", 4)
        // index 2 is the caller of save (or of its default-argument bridge)
        val trace = Throwable().stackTrace[2]
        val fileName = trace.fileName
        val lineNumber = trace.lineNumber
        val calendar: Calendar = Calendar.getInstance()
        // The zone part is the zone id plus its short standard-time name, since daylight is passed
        // as false; a null level is printed as null.
        val entry = "Time[$timestamp]->[" +
                calendar.timeZone.id + "[" +
                calendar.timeZone.getDisplayName(false, TimeZone.SHORT) +
                "]]," +
                "location = (" +
                fileName + ":" +
                lineNumber + ")," +
                "level = " +
                level?.level +
                "," +
                "Description:" +
                msg + "\n"
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            LogUtil.e(throwable) // handle coroutine exception
        }
        scope.launch(exceptionHandler) {
            withContext(Dispatchers.Main) {
                mQueue.add(
                    {
                        writeFile(
                            entry
                        )
                    },
                )
                // Running the head rather than the task just added keeps entries in order; if a
                // write is already running, this call returns at once and the new task waits until
                // that write's finally reaches it.
                mQueue.peek()?.invoke()
            }
        }
    }

    private suspend fun writeFile(message: String) {
        withContext(Dispatchers.Main) {
            // The early return sits before the try, so it neither clears the flag nor touches the
            // queue.
            if (isProcessing) {
                return@withContext
            }
            isProcessing = true
            // An entry whose write fails (an I/O error) is dropped as a written one is, so later
            // writes still run.
            try {
                withContext(Dispatchers.IO) {
                    if (!fileDirectory.exists()) {
                        LogUtil.e("make fileDirectory")
                        fileDirectory.mkdir()
                    }
                    if (logFile.exists()) {
                        logFile.appendText(message)
                    } else {
                        logFile.writeText(message)
                    }
                    // Whether or not zipFile already exists, a log at or above zipSize is
                    // compressed into zipFile and then deleted, so the next entry starts a fresh
                    // file through writeText.
                    if (zipFile.exists()) {
                        if (logFile.length() >= zipSize) {
                            zipFile.zipOutputStream().zipFrom(logFile.path)
                            delay(100)
                            val result = logFile.delete()
                            LogUtil.e("zipFile exist and delete log ->$result")
                        }
                    } else if (logFile.length() >= zipSize) {
                        zipFile.zipOutputStream().zipFrom(logFile.path)
                        delay(100)
                        val result = logFile.delete()
                        LogUtil.e("zipFile no exist and delete log ->$result")
                    }
                }
            } finally {
                isProcessing = false
                // Removes the task that just ran, which is still the head, then starts the next
                // one, so the queue drains one entry after another.
                mQueue.poll()
                mQueue.peek()?.invoke()
            }
        }


    }

    fun throwableError(throwable: Throwable): String {
        val stringWriter = StringWriter()
        throwable.printStackTrace(PrintWriter(stringWriter))
        var error = stringWriter.toString()
        // Longer text keeps its first 131048 chars and gets the 23-char marker, giving exactly
        // 131071.
        if (error.length > 131071) {
            error = error.substring(0, 131048) + "[stack trace too large]"
        }
        return error
    }
}
