/*
 * Two checks of the core. The first checks that the mesh made current survives a full stop and
 * start of the library. The second checks that BaseMeshCore's event handling obeys skipEvent for
 * both its own hook and its added listeners. The first test uses MeshBench; the second builds a
 * core directly and never starts the library.
 */
package com.evbenia.meshenginelib.core

import com.evbenia.meshenginelib.MeshBench
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent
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
        // Read before the second stop and compared afterwards, so the assertions need nothing the
        // library still holds.
        val loaded = MeshCore.getInstance().getCurrentMeshInfo()
        MeshBench.stop()
        assertEquals(listOf("Home", mesh.uuid, "Phone"), listOf(loaded.name, loaded.uuid, loaded.provisionerName))
        // The network key is an array, so it is compared by content.
        assertArrayEquals(mesh.networkKey, loaded.networkKey)
    }

    /** A listener for every type hears each event the core handles; a core that skips events neither handles nor passes them on. */
    @Test
    fun eventsReachListenersForAllTypesUnlessSkipped() {
        val seen = mutableListOf<String>()
        val core = object : BaseMeshCore() {
            // Read by skipEvent on each onEventHandle call, so flipping it between calls changes
            // how the next event is handled.
            var skip = false
            override fun skipEvent() = skip
            override fun onNetworkInfoUpdate(event: NetworkInfoUpdateEvent) {}
            override fun onMeshEvent(event: MeshEvent) { seen += "hook ${event.desc}" }
            override fun onOnlineStatusEvent(event: OnlineStatusEvent) {}
            override fun onStatusNotificationEvent(event: StatusNotificationEvent) {}
        }
        // The event is cast to MeshEvent to read its desc.
        core.addEventListener(EventListener { seen += "listener ${(it as MeshEvent).desc}" })
        core.onEventHandle(MeshEvent(this, "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED", "first"))
        core.skip = true
        core.onEventHandle(MeshEvent(this, "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED", "second"))
        // The hook entry comes before the listener entry, and the skipped second event adds
        // nothing to either.
        assertEquals(listOf("hook first", "listener first"), seen)
    }
}
