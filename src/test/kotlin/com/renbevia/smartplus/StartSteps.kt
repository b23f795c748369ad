package com.renbevia.smartplus

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshProvisionState
import com.renbevia.smartplus.telinkutility.LEDBleDevice

/** What the start-up, sign-in and background tests share. */
object StartSteps {
    /** Waits until the app starts an activity of [cls] (other starts are passed over); its intent. */
    fun started(cls: Class<*>, ms: Long = 20_000): Intent {
        var found: Intent? = null
        check(AppFixture.until(ms) {
            found = generateSequence { AppFixture.nextStarted() }.firstOrNull { it.component?.className == cls.name }
            found != null
        }) { "${cls.simpleName} not started" }
        return found!!
    }

    /** Whether a visible text under [view] reads [text] (a snackbar's, a field's ...). */
    fun shows(view: View, text: String): Boolean = (view as? TextView)?.text?.toString() == text ||
        view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) }

    /** Puts the bulb advertising [name] into the new room [room] as AddDeviceActivity does: scan, then force-provision. */
    fun provision(owner: LifecycleOwner, name: String, room: String = "Lounge") {
        val engine = MeshEngineManager.shared.mEngine
        engine.createGroup(room)
        var found: LEDBleDevice? = null
        MeshEngineBLEManager.shared.observeBLEManagerChanged(owner, { status, device ->
            if (status == MeshEngineBLEAssistant.BleScanStatus.IN_SUCCESS && device.deviceName == name) found = device
        }, null)
        MeshEngineBLEManager.shared.startBLEScan()
        check(AppFixture.until { found != null }) { "$name not found" }
        MeshEngineBLEManager.shared.stopBLEScan()
        AppFixture.idle(2000)
        var done = false
        engine.forceProvisionDevice(room, found!!.uuid!!, name) { _, state ->
            done = state == MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value ||
                state == MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value
        }
        check(AppFixture.until { done } && name in engine.getGroupComponent(room)) { "$name not provisioned" }
    }
}
