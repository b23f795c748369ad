/*
 * Bundles one lifecycle owner with optional callbacks for command state, network, provisioning and
 * scan changes; every callback defaults to null.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LifecycleOwner
import java.util.UUID

class MeshEngineChangeHandlers(
    val targetObject: LifecycleOwner,
    val cmdStateChangedHandler: ((String, Pair<MeshCommand, Any>) -> Unit)? = null,
    val networkChangedHandler: ((String, Int) -> Unit)? = null,
    val provisionChangedHandler: ((String, Int) -> Unit)? = null,
    val scanChangedHandler: ((BluetoothDevice, String, UUID) -> Unit)? = null
)
