/*
 * Shows a cancel-only failure dialog on the main thread, picks its title by whether a firmware
 * upgrade failed, then sets isBackAllow to true.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AddDeviceActivity.showPopOnMain(isFwUpgradeFailed: Boolean?) {
    withContext(Dispatchers.Main) {
        // Only an explicit true picks the OTA upgrade title; false and null both fall back to
        // provision_failed.
        val title: String = getString(if (isFwUpgradeFailed == true) R.string.error_ota_upgrade_failed else R.string.provision_failed)
        val message: String = getString(R.string.unknown_error)
        val posBtnTxt: String =  getString(R.string.label_cancel)

        val genericWarningFragmentDialog: GenericWarningFragmentDialog =
            GenericWarningFragmentDialog.newInstance(title, message, null, posBtnTxt, null)
        genericWarningFragmentDialog.setDialogDelegate(this@showPopOnMain)
        genericWarningFragmentDialog.show(
            supportFragmentManager,
            GenericWarningFragmentDialog::class.java.simpleName
        )
        isBackAllow = true
    }
}
