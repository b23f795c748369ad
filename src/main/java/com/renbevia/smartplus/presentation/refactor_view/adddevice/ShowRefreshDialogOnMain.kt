/*
 * Shows an OTA connection-failed warning with only a title and a message, switching from any
 * coroutine to the main thread first.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.WarningDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AddDeviceActivity.showRefreshDialogOnMain() {
    withContext(Dispatchers.Main) {
        val title: String = getString(R.string.ota_connection_failed)
        val message: String = getString(R.string.ota_connection_failed_msg)
        val warningFragmentDialog: WarningDialog =
            WarningDialog.newInstance(title, message)
        // The activity becomes the dialog's delegate, but unlike the other dialogs here this one
        // leaves isBackAllow unchanged.
        warningFragmentDialog.setDialogDelegate(this@showRefreshDialogOnMain)
        warningFragmentDialog.show(
            supportFragmentManager,
            WarningDialog::class.java.simpleName
        )
    }
}
