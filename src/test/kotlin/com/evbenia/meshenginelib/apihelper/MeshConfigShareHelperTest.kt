/*
 * Round-trips a network through export and import. After a bulb is provisioned and the network
 * exported as JSON, the current mesh is replaced and the stored configs are cleared. The import
 * must then bring back the name, UUID and group, and control of the bulb.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.MeshBench
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshConfigShareHelperTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    /** The exported network, imported where nothing of it is stored, drives the same bulb again. */
    @Test
    fun exportedNetworkIsImportedBack() {
        // Provisioned into the default group Living, which the import must restore.
        MeshBench.provision("T-Bulb-CT")
        val home = MeshCore.getInstance().getCurrentMeshInfo()
        val json = MeshConfigShareHelper.export()!!
        // With another mesh current and the config rows cleared, nothing of the old network is
        // left, as getOnOff returning false confirms.
        MeshServiceHelper.updateMesh(MeshCore.getInstance().createNewMesh("Other", "Phone"))
        MeshConfigFileDaoHelper.clearAllMeshConfig()
        assertFalse(MeshComponentManager.getOnOff("T-Bulb-CT") { _, _, _ -> })

        assertTrue(MeshConfigShareHelper.import(Gson().fromJson(json, MeshStorage::class.java)))
        MeshBench.run()
        val imported = MeshCore.getInstance().getCurrentMeshInfo()
        assertEquals(listOf(home.uuid, home.name), listOf(imported.uuid, imported.name))
        assertEquals(listOf("Living"), imported.groups.map { it.name })
        // -1 marks that no answer has come yet; the bulb must answer 1 within the 500 ms run.
        var onOff = -1
        assertTrue(MeshComponentManager.getOnOff("T-Bulb-CT") { _, _, status -> onOff = status })
        MeshBench.run(500)
        assertEquals(1, onOff)
    }
}
