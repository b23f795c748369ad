/*
 * Click handler for the OTA confirm dialog. Whatever button was pressed, if a device is selected
 * it logs that and starts the firmware download for it, otherwise it only logs that none is
 * selected.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.app.AlertDialog
import android.content.DialogInterface
import com.renbevia.smartplus.utils.logfile.FileWrite

internal class AddDeviceActivityConfirmDialogListener(
    internal val builder: AlertDialog.Builder,
    internal val activity: AddDeviceActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
       activity.mSelectedDevice?.let {
            FileWrite.instance.save("Do the OTA upgrade first, and then access the network after success")
            // provisioningHolder must be set before this dialog is shown, or the !! throws.
            activity.downloadFirmwareFile(it, activity.provisioningHolder!!)
        } ?: FileWrite.instance.save("no select device")
    }
}
