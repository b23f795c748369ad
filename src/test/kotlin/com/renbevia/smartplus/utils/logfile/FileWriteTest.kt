package com.renbevia.smartplus.utils.logfile

import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.api.ThinCloudManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    fun theLogRollsIntoTheZipAtItsLimit() {
        val big = "x".repeat(25 * 1024 * 1024)
        FileWrite.instance.save(big)
        val zip = File(dir, "RenbeviaLog.zip")
        assertTrue(AppFixture.until(30_000) { zip.exists() && !log.exists() })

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
