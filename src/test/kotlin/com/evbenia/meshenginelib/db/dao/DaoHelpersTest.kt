/*
 * Exercises the two DAO helpers on a database that DaoSessionHelper opens before each test and
 * closes after it. One helper is the key-value settings store; the other is the config file table
 * kept per network name, where removal only disables a row.
 */
package com.evbenia.meshenginelib.db.dao

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoHelpersTest {
    @Before
    fun start() = DaoSessionHelper.init(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = DaoSessionHelper.destroy()

    @Test
    fun settingsAreStoredByKey() {
        SettingDaoHelper.setValue("IS_PRIVATE_MODE", "false")
        // The second write to the same key replaces the first, so three keys are stored below, not
        // four.
        SettingDaoHelper.setValue("IS_PRIVATE_MODE", "true")
        SettingDaoHelper.setValue("ota.a", "1")
        SettingDaoHelper.setValue("ota.b", "2")
        assertTrue(SettingDaoHelper.getBooleanValue("IS_PRIVATE_MODE", false))
        // A key that was never set yields the given default of 7.
        assertEquals(7, SettingDaoHelper.getIntValue("missing", 7))
        assertEquals(3, SettingDaoHelper.getAll().size)
        assertEquals(mapOf("ota.a" to "1", "ota.b" to "2"), SettingDaoHelper.getAllStartWithKeyPrefix("ota."))
        // Removes ota.a and ota.b, leaving only IS_PRIVATE_MODE. removeValue then returns its
        // stored value and empties the store.
        SettingDaoHelper.removeAllStartWithKeyPrefix("ota.")
        assertEquals("true", SettingDaoHelper.removeValue("IS_PRIVATE_MODE"))
        assertTrue(SettingDaoHelper.getAll().isEmpty())
    }

    /** A removed config only disables its row: the lookups without check still find it. */
    @Test
    fun meshConfigFilesAreStoredByNetworkName() {
        MeshConfigFileDaoHelper.setMeshConfig("Home", "mesh_1")
        // The second path for Home replaces the first.
        MeshConfigFileDaoHelper.setMeshConfig("Home", "mesh_2")
        assertEquals("mesh_2", MeshConfigFileDaoHelper.getMeshConfigFilePath("Home"))
        MeshConfigFileDaoHelper.removeMeshConfigByName("Home")
        assertFalse(MeshConfigFileDaoHelper.existMeshConfig("Home"))
        assertEquals("mesh_2", MeshConfigFileDaoHelper.getMeshConfigFilePathWithoutCheck("Home"))
        assertTrue(MeshConfigFileDaoHelper.getAllMeshConfig().isEmpty())
        MeshConfigFileDaoHelper.setMeshConfig("Home", "mesh_3")
        // Expects one unchecked row after the new write: size 1 plus 1 makes 2.
        assertEquals(2, MeshConfigFileDaoHelper.getAllMeshConfigWithoutCheck().size + 1)
        // getAllMeshConfig maps each name to a pair whose second part is the path.
        assertEquals("mesh_3", MeshConfigFileDaoHelper.getAllMeshConfig().getValue("Home").second)
        MeshConfigFileDaoHelper.clearAllMeshConfig()
        // clearAllMeshConfig removes rows even from the unchecked lookups, unlike
        // removeMeshConfigByName.
        assertFalse(MeshConfigFileDaoHelper.existMeshConfigWithoutCheck("Home"))
    }
}
