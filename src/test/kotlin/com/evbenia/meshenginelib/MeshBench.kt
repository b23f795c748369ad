/*
 * Brings the mesh library up and down for the Robolectric tests. start initializes in order:
 * Bluetooth on, then database, core, service and component manager. stop releases the managers and
 * helpers, then destroys service, core and database in the reverse order. Work posted to the main
 * looper runs only as run advances its clock, and scan and provision build on run. So a test calls
 * start, provisions its bulbs, makes its checks and calls stop last. The helpers are Kotlin
 * objects, so their state outlives a test unless stop releases it.
 */
package com.evbenia.meshenginelib

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evbenia.meshenginelib.apihelper.CyMeshOtaHelper
import com.evbenia.meshenginelib.apihelper.MeshConfigShareHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.apihelper.MeshOTAHelper
import com.evbenia.meshenginelib.apihelper.MeshProvisionHelper
import com.evbenia.meshenginelib.apihelper.MeshVersionRequestHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.DaoSessionHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Starts and stops the library as TLMeshEngine does, against the simulated bulbs, and lets time pass. */
object MeshBench {
    /**
     * A getter, so each read asks ApplicationProvider again and gets the application of the test
     * running now.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Bluetooth on, as the phone has it, then the library started. */
    fun start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Database first, then core, then service; stop undoes these three in the opposite order.
        DaoSessionHelper.init(context)
        MeshCore.init(context)
        MeshServiceHelper.start(context)
        MeshComponentManager.checkInit()
    }

    fun stop() {
        // The managers and helpers are released while the service, core and database still exist;
        // those three are destroyed only afterwards.
        listOf(MeshDeviceManager, MeshGroupManager, MeshComponentManager, MeshConfigShareHelper, MeshKickOutHelper,
            MeshProvisionHelper, MeshDeviceSearchHelper, MeshDeviceHelper, MeshGroupMemberHelper, MeshGroupHelper,
            MeshOTAHelper, CyMeshOtaHelper, MeshVersionRequestHelper).forEach { it.release() }
        MeshServiceHelper.destroy()
        MeshCore.destroy()
        DaoSessionHelper.destroy()
    }

    /**
     * Advances the main looper's clock by ms (3 s by default) and runs every task posted or
     * scheduled to fall within that span.
     */
    fun run(ms: Long = 3000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The scan's UUIDs of the unprovisioned bulbs in range, by name. */
    fun scan(): Map<String, UUID> {
        // Keyed by device name, so a later ON_FOUND for the same name overwrites the earlier UUID.
        val found = mutableMapOf<String, UUID>()
        MeshDeviceSearchHelper.start(timeout = 1000) { type, device, uuid ->
            if (type == MeshDeviceSearchHelper.EventType.ON_FOUND) found[device!!.device.name] = uuid!!
        }
        // The 1 s search timeout falls inside the default 3 s run, so the scan has ended before
        // the map is returned.
        run()
        return found
    }

    /** Provisions the bulb into the group (made when missing), named after the bulb. */
    fun provision(bulb: String, group: String = "Living"): NodeInfo {
        // Checked first, so provisioning several bulbs into one group creates the group only once.
        if (!MeshGroupManager.existGroupByName(group)) MeshGroupManager.createGroup(group)
        // getValue throws when the scan did not find the named bulb, so a missing bulb fails here.
        val uuid = scan().getValue(bulb)
        val states = mutableListOf<MeshDeviceManager.ProvisionState>()
        // Every reported state is kept, but only the last one is checked.
        MeshDeviceManager.provisionDeviceToGroup(group, uuid.toString(), bulb) { state, _ -> states += state }
        run()
        // Provisioning must end in ADD_GROUP_SUCCESS within the 3 s run, or the test fails here.
        assertEquals(MeshDeviceManager.ProvisionState.ADD_GROUP_SUCCESS, states.last())
        return MeshDeviceManager.getDeviceByName(bulb)!!
    }
}
