/*
 * Switches the app between its two mesh engines when the network switch is toggled, and carries
 * the current network across. On the activity's lifecycle scope on the main dispatcher it
 * disconnects the current engine and waits one second. It then exports the network as JSON and, if
 * there is any, deletes it from the old engine. It switches engines (checked is TeLink, unchecked
 * is Cypress), relabels the switch and hands the JSON to the activity for import. Finally it
 * stores the chosen engine in default shared preferences under TestConstants.meshSdkType.
 */
package com.renbevia.smartplus.presentation.refactor_view

import android.content.SharedPreferences
import android.util.Log
import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.TestConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class MeshTestActivityOnCheckedChangeListener(private val activity: MeshTestActivity):
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        activity.showDialog("Changing...")
        activity.lifecycleScope.launch(Dispatchers.Main) {
            MeshEngineManager.shared.mEngine.disconnectNetwork()
            // Suspends rather than blocks, so the UI stays responsive between the disconnect and
            // the export.
            delay(1000)
            // Only the emptiness of the exported JSON decides the path taken; the callback's first
            // argument is ignored.
            MeshEngineManager.shared.mEngine.exportNetworkFile { _, networkJson ->
                if (networkJson.isNotEmpty()) {
                    // The copy is written on IO and awaited, so it is kept before the delete,
                    // switch and import below go ahead.
                    runBlocking(Dispatchers.IO) {
                        importNetworkBlock(this, networkJson)
                    }

                    // mEngine is read before switchEngineTo runs, so this deletes the network from
                    // the engine being left, named by that engine's own provision and network
                    // names; the result is only logged.
                    MeshEngineManager.shared.mEngine.let {
                        val result = it.deleteNetwork(it.mProvisionName, it.mNetworkName)
                        Log.e("CypressEngine", "deleteNetwork $result")
                    }
                    // Both branches pass isChecked through to importNetwork, so the activity knows
                    // which engine is receiving the network.
                    if (isChecked) {
                        MeshEngineManager.shared.switchEngineTo(MeshEngineManager.EngineCategory.TeLinkMeshEngineCate)
                        val switch = activity.findViewById<SwitchMaterial>(R.id.sw_changed_network)
                        switch.text = "Click Changed network\nnow : TeLink"

                        activity.importNetwork(networkJson, isChecked)
                    }
                    else {
                        MeshEngineManager.shared.switchEngineTo(MeshEngineManager.EngineCategory.CypressMeshEngineCate)
                        val switch = activity.findViewById<SwitchMaterial>(R.id.sw_changed_network)
                        switch.text = "Click Changed network\nnow : Cypress"
                        activity.importNetwork(networkJson, isChecked)
                    }

                    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                        SmartPlusApplication.appContext
                    )
                    // The stored int mirrors the branch taken above, so the preference and the
                    // active engine agree; apply() writes asynchronously.
                    sp.edit().apply {
                        putInt(
                            TestConstants.meshSdkType,
                            if (isChecked) MeshEngineManager.EngineCategory.TeLinkMeshEngineCate.value else MeshEngineManager.EngineCategory.CypressMeshEngineCate.value
                        )
                        apply()
                    }
                } else {
                    // Nothing was exported, so the engine and its stored choice stay: the switch
                    // goes back to them without running this listener again.
                    compoundButton?.setOnCheckedChangeListener(null)
                    // Flipping isChecked restores the position the switch had before the user
                    // touched it.
                    compoundButton?.isChecked = !isChecked
                    compoundButton?.setOnCheckedChangeListener(this@MeshTestActivityOnCheckedChangeListener)
                }
                // Closes "Changing..." whether or not the export gave a network.
                activity.hideDialog()
            }
        }
    }
}
