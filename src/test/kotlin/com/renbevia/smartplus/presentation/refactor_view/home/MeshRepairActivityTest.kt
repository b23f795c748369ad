/*
 * Drives the mesh repair screen, opened from the home drawer, through a reconnect and a network
 * reset on the shared mesh engine. One bulb is provisioned into a room. The engine is then put
 * into the state its status listener would record: disconnected, past the reconnect threshold and
 * crashed. The screen must show those labels before its buttons are clicked. Reconnecting must
 * clear the threshold flag. A reset confirmed in the dialog must leave the engine with no devices,
 * a healthy network and a disabled reset button, and the engine must still accept a new group.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.ask
import com.renbevia.smartplus.presentation.refactor_view.opened
import com.renbevia.smartplus.presentation.refactor_view.provisionInto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mesh repair from the drawer: reconnect past the threshold, reset of a crashed network. */
@RunWith(RobolectricTestRunner::class)
class MeshRepairActivityTest {

    @Test
    fun reconnectsPastTheThresholdAndResetsACrashedNetwork() {
        val home = AppFixture.home("repair@example.com")
        provisionInto(home.get(), "Kitchen", "T-Bulb-RGB")
        val engine = MeshEngineManager.shared.mEngine
        // What the engine's status listener records: reconnecting failed too often, the mesh crashed.
        engine.disconnectNetwork()
        // The flags below are set only after the engine reports the disconnect, so the screen
        // opens on a network that is really down.
        AppFixture.until { !engine.isNetworkConnected }
        engine.isReconnectThreshold = true
        engine.mCurrentNetworkHealthy = MeshEngine.NetworkInfoHealthy.CRASHED
        // Fires the drawer item through the menu, as a tap on it would.
        home.get().findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.mesh_repair, 0)
        val screen = opened(MeshRepairActivity::class.java).get()
        // Reads a label's text by id, so each check compares against the screen's own string
        // resources rather than fixed text.
        val text = { id: Int -> screen.findViewById<TextView>(id).text.toString() }
        assertEquals(screen.getString(R.string.label_network_crashed), text(R.id.textNetworkHealth))
        assertEquals(screen.getString(R.string.label_reconnect_threshold), text(R.id.textConnectionState))

        screen.findViewById<View>(R.id.buttonReconnect).performClick()
        // Reconnecting must bring the engine back and clear the threshold flag set above, and the
        // state label must follow.
        assertTrue(AppFixture.until { engine.isNetworkConnected })
        assertFalse(engine.isReconnectThreshold)
        assertEquals(screen.getString(R.string.label_connected), text(R.id.textConnectionState))

        screen.findViewById<View>(R.id.buttonResetNetwork).performClick()
        // Gives the confirmation dialog time to be added before it is looked up by its class's
        // simple name, the tag it is shown under.
        AppFixture.idle(100)
        (screen.supportFragmentManager.findFragmentByTag(ConfirmationDialog::class.java.simpleName) as ConfirmationDialog)
            .requireView().findViewById<View>(R.id.btn_yes).performClick()
        // The reset runs after the yes tap; the half second lets it finish before the engine's
        // device list, which held the provisioned bulb, is checked to be empty.
        AppFixture.idle(500)
        assertEquals(emptyList<String>(), engine.allDevices)
        assertEquals(screen.getString(R.string.label_network_healthy), text(R.id.textNetworkHealth))
        // Once the network is healthy again, the reset button is expected to be disabled.
        assertFalse(screen.findViewById<View>(R.id.buttonResetNetwork).isEnabled)
        // The new network takes rooms again, as the bulbs are added anew.
        assertEquals(MeshState.ENGINE_SUCCESS.value, ask<Int> { r -> engine.createGroup("Den") { _, status -> r(status) } })
    }
}
