package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.until
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import localserver.LocalFileServer
import java.util.UUID

/**
 * A mesh of the stand-in's bulbs made through the app's engine as the app makes it: a network
 * created and opened with its master group and a room, bulbs found by the engine's scan and
 * force-provisioned into the room as AddDevice does, the network connected.
 */
object MeshBulbs {
    val engine: MeshEngine get() = MeshEngineManager.shared.mEngine
    private var count = 0

    /**
     * Robolectric starts the app again for each test of a class, in the same process: each start
     * makes a new engine, which the library's listener then reports to, while
     * MeshEngineManager.shared keeps the first. A phone starts the app once; so does this.
     */
    fun engineOfThisStart() {
        MeshEngineManager.shared.mEngine = TLMeshEngine.getInstance()
    }

    /** A new observer owner (the engine keys observers by owner). */
    fun owner(): LifecycleOwner = object : LifecycleOwner {
        override fun getLifecycle() = ProcessLifecycleOwner.get().lifecycle
    }

    /** Creates and opens a new network with the master group and [room]; returns its name. */
    fun network(room: String = "Living"): String {
        AppFixture.phoneReady()
        val name = "Net-${++count}"
        engine.createNetwork("Prov-$count", name)
        engine.openNetwork("Prov-$count", name)
        engine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        engine.createGroup(room)
        return name
    }

    /** The UUIDs the engine's scan reports for the unprovisioned bulbs, by name. */
    fun scan(vararg bulbs: String): Map<String, UUID> {
        val found = mutableMapOf<String, UUID>()
        engine.startScanMeshDevice { _, _, name, uuid -> found[name] = uuid }
        until { found.keys.containsAll(bulbs.toList()) }
        engine.stopScanMeshDevice(false)
        return found
    }

    /** Force-provisions each bulb into [room] under its own name; returns the statuses of the last. */
    fun provision(vararg bulbs: String, room: String = "Living"): List<Int> {
        val uuids = scan(*bulbs)
        var states = mutableListOf<Int>()
        for (bulb in bulbs) {
            states = mutableListOf()
            engine.forceProvisionDevice(room, uuids.getValue(bulb), bulb) { _, s -> states += s }
            until { MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value in states }
        }
        until { engine.isNetworkConnected }
        return states
    }

    /** A new network with [bulbs] provisioned into its room "Living" and connected. */
    fun mesh(vararg bulbs: String) {
        network()
        provision(*bulbs)
    }

    /** The mesh config fetched from the local server, as the app fetches it at start. */
    fun serverConfig() {
        LocalFileServer.start()
        checkNotNull(runBlocking { MeshConfigManager.requestMeshConfig() })
    }

    /** Resets every device of the current network, so the bulbs are unprovisioned again. */
    fun resetAll() {
        if (!engine.isNetworkConnected) engine.connectNetwork()
        until { engine.isNetworkConnected }
        for (device in engine.allDevices) {
            var status = -1
            engine.resetDevice(device) { _, s -> status = s }
            until { status != -1 }
        }
        assertEquals(emptyList<String>(), engine.allDevices)
    }
}
