/*
 * Shows the add-device failure dialog. The title names an OTA failure only when isFwUpgradeFailed
 * is true; null or false gives the provision-failure title. The message and the OK and cancel
 * labels stay fixed.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog

internal class AddDeviceActivityShowPopLambda(
    private val activity: AddDeviceActivity,
    private val isFwUpgradeFailed: Boolean?
) {

    operator fun invoke() {
        val messageTitle = if (isFwUpgradeFailed == true) {
            activity.getString(R.string.error_ota_upgrade_failed)
        } else {
            activity.getString(R.string.provision_failed)
        }

        val dialog = GenericWarningFragmentDialog.newInstance(
            messageTitle,
            activity.getString(R.string.device_disconnect_while_ota),
            activity.getString(R.string.label_ok),
            activity.getString(R.string.label_cancel)
        )
        // The activity receives the dialog's button callbacks.
        dialog.setDialogDelegate(activity)
        dialog.show(activity.supportFragmentManager, GenericWarningFragmentDialog::class.java.simpleName)
        activity.isBackAllow = true
    }
}
