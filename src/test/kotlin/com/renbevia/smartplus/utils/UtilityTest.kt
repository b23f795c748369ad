/*
 * Checks Utility's two-way lookup between device name and device id over one stored device, d1
 * named "Lamp", and that resetCompleteDatabase clears the devices but keeps the user rows.
 */
package com.renbevia.smartplus.utils

import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.room.UserEntity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The name and id lookups the cloud handlers and ViewModels make, and the reset at logout. */
@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    private val db get() = AppDatabase.instance

    @Before
    fun setUp() {
        ActivityStackManager.init(RuntimeEnvironment.getApplication())
        db.clearAllTables()
        db.deviceDao.insertDevice(DeviceEntity().apply { deviceId = "d1"; deviceName = "Lamp" })
    }

    @Test
    fun namesAndCloudIdsAreLookedUpBothWays() {
        assertEquals("d1", Utility.getDeviceIDFromName("Lamp"))
        assertEquals("Lamp", Utility.getNameFromDeviceID("d1"))
        // unknown or missing names give "", which callers skip
        assertEquals(listOf("", "", ""), listOf(Utility.getDeviceIDFromName("Desk"), Utility.getDeviceIDFromName(null), Utility.getNameFromDeviceID("d9")))
    }

    @Test
    fun resetCompleteDatabaseKeepsTheAccounts() {
        db.userDao.insertUser(UserEntity(userId = "u1", email = "anna@mail.example"))

        Utility.resetCompleteDatabase()

        assertEquals("", Utility.getDeviceIDFromName("Lamp"))
        // Only the user row added before the reset remains.
        assertEquals(listOf("u1"), db.userDao.users.map { it.userId })
    }
}
