/*
 * Checks AppDatabase's DAOs and helpers against a cleared database: turning the login row into the
 * cloud user, soft and hard device deletion, updates keyed by id, and renaming provisioned devices
 * that share a name. Each test starts from empty tables, and the rows one step writes are what the
 * next step reads.
 */
package com.renbevia.smartplus.room

import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.google.gson.Gson
import com.renbevia.smartplus.utils.ActivityStackManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The database rules the screens and the cloud handlers rely on. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db get() = AppDatabase.instance

    @Before
    fun setUp() {
        // ActivityStackManager is initialised before the database is first touched in each test.
        ActivityStackManager.init(RuntimeEnvironment.getApplication())
        // Each test sees only its own rows.
        db.clearAllTables()
    }

    private fun device(id: String, name: String) = DeviceEntity().apply {
        deviceId = id
        deviceName = name
        deviceBrightness = 100
        deviceCct = 3000
    }

    @Test
    fun resetUserGivesTheLoginRowTheCloudIdentity() = runBlocking {
        // as LoginUserFuture stores a first login
        db.userDao.insertUser(UserEntity(email = "anna@mail.example", accessToken = "token"))
        // In the raw string ${'$'} yields "$", so the name is "Anna$$Berg"; resetUser splits it
        // into first name "Anna" and last name "Berg".
        val cloudUser = Gson().fromJson(
            """{"userId":"u1","email":"anna@mail.example","name":"Anna$${'$'}Berg"}""", User::class.java
        )

        // The login row is matched by email: it gains userId "u1" and keeps accessToken "token".
        db.resetUser(cloudUser)
        db.updateUserTimestamp(7)

        val row = db.userDao.getUser("u1").first()
        assertEquals(listOf("Anna", "Berg", "token", 7), listOf(row.firstName, row.lastName, row.accessToken, row.timestamp))
        // A single row shows resetUser updated the login row rather than adding a second.
        assertEquals(1, db.userDao.users.size)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals("u1", prefs.getString("user_id", ""))
    }

    @Test
    fun deviceFlaggedAsDeletedStaysButIsNoLongerFound() {
        db.deviceDao.insertDevice(device("d1", "Lamp"))

        // Only the id is set, so the flag is found by deviceId alone.
        db.deviceDao.flaggedAsDeleted(DeviceEntity().apply { deviceId = "d1" })

        // The flagged row is still stored, but both lookups skip it.
        assertEquals(listOf("d1"), db.deviceDao.devices.map { it.deviceId })
        assertTrue(db.deviceDao.getDeviceInfo("d1").isEmpty())
        assertTrue(db.deviceDao.getDevicesWithId("Lamp").isEmpty())
        // deleteDevice, again given only the id, removes the row itself.
        db.deviceDao.deleteDevice(DeviceEntity().apply { deviceId = "d1" })
        assertTrue(db.deviceDao.devices.isEmpty())
    }

    @Test
    fun groupUpdatesChangeOnlyTheRowOfThatId() {
        db.deviceDao.insertDevice(device("Kitchen", "Kitchen"))
        db.deviceDao.insertDevice(device("d2", "Lamp"))
        // insertExistedGroupsInDatabase inserts a room again: the row is replaced
        db.deviceDao.insertDevice(device("Kitchen", "Kitchen"))

        db.deviceDao.updateGroupBrigtness("Kitchen", 40)
        db.deviceDao.updateGroupTemperature("Kitchen", 2700)
        db.deviceDao.updateGroupName("d2", "Desk")

        val rows = db.deviceDao.devices.associateBy { it.deviceId }
        // Kitchen takes brightness 40 and CCT 2700 and keeps its name, while d2 keeps the 100 and
        // 3000 from device() and only its name changes.
        assertEquals(listOf(40, 2700, "Kitchen"), rows.getValue("Kitchen").let { listOf(it.deviceBrightness, it.deviceCct, it.deviceName) })
        assertEquals(listOf(100, 3000, "Desk"), rows.getValue("d2").let { listOf(it.deviceBrightness, it.deviceCct, it.deviceName) })
    }

    @Test
    fun provisionedDevicesAreFoundAndRenamedByName() {
        val dao = db.provisionedDeviceDao
        // Names need not be unique: two rows are both named "Lamp".
        listOf("Lamp", "Lamp", "Desk").forEach { name -> dao.insertDevice(ProvisionedDeviceEntity().apply { deviceName = name }) }

        // as NodeViewModel.changeDeviceNameInDatabase renames
        for (row in dao.getDevicesFromName("Lamp")) {
            row.deviceName = "Hall"
            dao.updateProvisionedDevice(row)
        }

        // Sorting ignores row order; two "Hall" entries show getDevicesFromName returned both Lamp
        // rows.
        assertEquals(listOf("Desk", "Hall", "Hall"), dao.getAllProvisionedDevices().map { it.deviceName }.sorted())
        assertTrue(dao.getDevicesFromName("Lamp").isEmpty())
    }
}
