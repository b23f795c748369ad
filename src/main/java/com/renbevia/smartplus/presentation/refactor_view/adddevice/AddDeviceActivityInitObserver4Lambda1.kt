/*
 * Reacts to one mesh provisioning status code. Each call logs the status, appends it to the view
 * model's state history and stores it on the activity, then picks a branch. Progress codes move
 * the provisioning bar from 20 to 90. STARTED asks to pause provisioning, and PAUSED reads the
 * device version. FINALIZE renames the newest group component and, inside the rename callback,
 * registers and stores the device, finishes the bar at 100 and uploads the file. FAILED reads the
 * history to choose a popup, and any unmatched code triggers a rescan.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.R
import com.evbenia.meshenginelib.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshProvisionState
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * Holds the activity and one status code per dispatch; state between calls lives only in the
 * activity and its view model.
 */
internal class AddDeviceActivityInitObserver4Lambda1(
    private val activity: AddDeviceActivity,
    private val status: Int
) {

    operator fun invoke() {
        val holder = activity.provisioningHolder
        // The fallback text reaches only the log line and the version lookup in the PAUSED branch.
        val deviceNameText = holder?.bleDeviceName?.text?.toString() ?: "OtherName"

        FileWrite.instance.save("Provision device[$deviceNameText] to Group[${activity.mGroupName}] status ->$status")

        LogUtil.d("provision device status->$status")
        // The current status is appended before the when runs, so in the FAILED branch it is
        // already the last entry of the history.
        activity.mViewModel.mProvisionState.add(status)
        activity.provisionStatus = status

        when (status) {
            MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value -> {
                activity.updateUI(
                    "PROVISIONING",
                    20,
                    "",
                    activity.provisioningHolder
                )
                // Only this branch requests the pause; the version lookup happens in the PAUSED
                // branch below.
                activity.mViewModel.requirePauseProvision()
            }

            MeshProvisionState.ENGINE_PROVISION_PAUSED.value -> {
                activity.updateUI(
                    "PROVISIONING",
                    30,
                    "",
                    activity.provisioningHolder
                )
                activity.getDeviceVersion(deviceNameText)
            }

            MeshProvisionState.ENGINE_PROVISION_STATUS_IN_PROGRESS.value -> {
                activity.updateUI(
                    "PROVISIONING",
                    40,
                    "",
                    activity.provisioningHolder
                )
            }

            MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value -> {
                activity.updateUI(
                    "PROVISIONING",
                    60,
                    "",
                    activity.provisioningHolder
                )
            }

            MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value -> {
                activity.updateUI(
                    "PROVISIONING",
                    80,
                    "",
                    activity.provisioningHolder
                )
            }

            MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value -> {
                activity.updateUI(
                    "PROVISIONING",
                    90,
                    "",
                    activity.provisioningHolder
                )
            }

            MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value -> {
                val deviceNames =
                    MeshEngineManager.shared.mEngine.getGroupComponent(activity.mGroupName)
                if (deviceNames.isNotEmpty()) {
                    // The last entry of the group's component list is taken as the device just
                    // provisioned; with three names, that is index 2.
                    val name = deviceNames[deviceNames.size - 1]
                    // The filtered name is a starting value only, because the rename callback may
                    // replace it through nameAfterRename, based on the result code.
                    var productName: String = AppTools.filterName(name)
                    //change the name in the mesh network
                    MeshEngineManager.shared.mEngine.renameCom(
                        name,
                        productName
                    ) { meshCommand: MeshCommand, value: Int ->
                        productName = activity.nameAfterRename(value, productName, name)
                        // These steps run only inside the rename callback, so they use the name
                        // returned by nameAfterRename.
                        activity.mViewModel.onCreateDevice(productName, name)
                        //Used to add device to database
                        activity.mViewModel.addProvisionedDeviceToDatabase(productName)
                        // Read inside the callback, so it is the group name current when the
                        // rename completes.
                        val groupName = activity.mGroupName
                        activity.updateUI(
                            "PROVISIONING",
                            100,
                            "",
                            activity.provisioningHolder
                        )
                        activity.testComponent(productName)
                        // The count sent is the group size read before the rename, captured from
                        // the list above.
                        activity.mAnalyticsManager.sendAddDeviceEvent(
                            productName,
                            groupName,
                            deviceNames.size
                        )

                        val swipeRefreshLayout =
                            activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                        // Pull-to-refresh is enabled again only once the finalize callback has
                        // run.
                        swipeRefreshLayout.isEnabled = true

                        Constants.setWorkingWithDevice(false)
                        activity.mBleDeviceListAdapter.deviceProvisioned(name, productName)

                        // Back navigation is allowed again here, after the device is stored and
                        // the UI is finished.
                        activity.isBackAllow = true

                        activity.mViewModel.putFile()

                    }
                }
            }

            MeshProvisionState.ENGINE_PROVISION_INVALID_DEVICE.value -> {
                activity.showPopCancel()
            }

            MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value -> {
                if (activity.mViewModel.mProvisionState.isEmpty()) {
                    activity.showPopTryAgain()
                } else {
                    // Finds the latest status 0 in the history. With history [1, 6, 0, 3] the
                    // index is 2, the entry before it is 6 and showPop is chosen. With [2, 0, 3]
                    // the entry before it is 2, so showPopTryAgain is used.
                    val index = activity.mViewModel.mProvisionState.lastIndexOf(0)
                    if (index != -1 && index > 0) {
                        // The state recorded before the last 0 decides which popup is shown
                        if (activity.mViewModel.mProvisionState[index - 1] >= 6) {
                            activity.showPop()
                        } else {
                            activity.showPopTryAgain()
                        }
                    } else {
                        // A missing 0, or a 0 only at the first position, leaves no earlier state
                        // to check.
                        activity.showPopTryAgain()
                    }
                }
            }

            else -> {
                // Any status code not listed above leads to a new scan.
                activity.reScan()
            }
        }
    }
}
