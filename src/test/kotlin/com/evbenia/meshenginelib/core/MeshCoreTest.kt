package com.evbenia.meshenginelib.core

import com.evbenia.meshenginelib.MeshBench
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshCoreTest {
    /** A mesh made current (as the engine's createNetwork and openNetwork do) is the one MeshCore.init loads next. */
    @Test
    fun currentMeshIsKeptAndLoadedAgain() {
        MeshBench.start()
        val mesh = MeshCore.getInstance().createNewMesh("Home", "Phone")
        MeshServiceHelper.updateMesh(mesh)
        MeshBench.stop()
        MeshBench.start()
        val loaded = MeshCore.getInstance().getCurrentMeshInfo()
        MeshBench.stop()
        assertEquals(listOf("Home", mesh.uuid, "Phone"), listOf(loaded.name, loaded.uuid, loaded.provisionerName))
        assertArrayEquals(mesh.networkKey, loaded.networkKey)
    }
}
