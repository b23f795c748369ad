package com.renbevia.smartplus.utils.logfile

import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.api.ThinCloudManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipFile

/** The app's log file: what the app's code writes to it, and its roll into a zip at 25 MiB. */
@RunWith(RobolectricTestRunner::class)
class FileWriteTest {
    // the log's folder in the files of the app the process started (FileWrite lives as long as the process)
    private val dir get() = FileWrite.instance.fileDirectory
    private val log get() = File(dir, "RenbeviaLog.txt")
    private fun logged() = if (log.exists()) log.readText() else ""

    /** Lets the writes under way end within this test, as the main looper is reset between tests. */
    @After
    fun drain() {
        AppFixture.until(60_000) { FileWrite.instance.mQueue.isEmpty() }
    }

    @Test
    fun theAppsLinesReachTheLogWithLevelAndPlace() {
        // ThinCloudManager writes through FileWrite.instance, CreateUserHandler through getInstance()
        ThinCloudManager.createUser("eva@example.com", "secret-123", AppFixture.Answers())
        ThinCloudManager.createUser("eva@example.com", "secret-123", AppFixture.Answers())

        assertTrue(AppFixture.until { "Create user error" in logged() })
        val lines = logged().lines()
        assertTrue(lines.any { Regex("""location = \(ThinCloudManager\.kt:\d+\),level = INFO,Description:create User""") in it })
        assertTrue(lines.any { "(CreateUserHandler.kt:" in it && "level = ERROR,Description:Create user error -> code [400]" in it })
    }

    @Test
    fun aFailedWriteLeavesLaterLinesWritten() {
        check(AppFixture.until { FileWrite.instance.mQueue.isEmpty() })
        // the log can't be written for a while: a folder stands in its place
        log.delete()
        log.mkdirs()
        FileWrite.instance.save("not written")
        AppFixture.until { FileWrite.instance.mQueue.isEmpty() }
        log.delete()

        FileWrite.instance.save("written")

        assertTrue(AppFixture.until { "Description:written" in logged() })
    }

    @Test
    fun theLogRollsIntoTheZipAtItsLimit() {
        // this start's mesh-config request logs as it ends: its line is written first, not after the roll
        check(AppFixture.until(60_000) { ShadowLog.getLogsForTag("FileWrite").any { "Mesh server" in it.msg } && FileWrite.instance.mQueue.isEmpty() })
        val big = "x".repeat(25 * 1024 * 1024)
        FileWrite.instance.save(big)
        val zip = File(dir, "RenbeviaLog.zip")
        // waits on the log's own work: the write and its roll leave FileWrite's queue once done
        AppFixture.idle()
        assertTrue(AppFixture.until(600_000) { FileWrite.instance.mQueue.isEmpty() })
        assertTrue(zip.exists() && !log.exists())

        FileWrite.instance.save("after the roll")

        assertTrue(AppFixture.until { log.exists() })
        assertTrue(AppFixture.until { "Description:after the roll" in logged() })
        assertTrue("xxxxxxxxxx" !in logged())
        ZipFile(zip).use { z ->
            val entry = z.entries().toList().single()
            assertEquals("RenbeviaLog.txt", entry.name)
            assertTrue(entry.size > big.length)
        }
    }
}
