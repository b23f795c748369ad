/*
 * Shows the provisioning-failed warning with only a cancel-labelled button, switching to the main
 * thread first and setting isBackAllow to true once the dialog is shown.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AddDeviceActivity.showPopCancelOnMain() {
    withContext(Dispatchers.Main) {
        val title: String  =  getString(R.string.provision_failed)
        val message: String  = getString(R.string.unknown_error)
        val posBtnTxt: String =  getString(R.string.label_cancel)

        // The third slot, which holds the retry label in showPopTryAgainOnMain, is null here, and
        // the cancel text goes in the fourth slot.
        val genericWarningFragmentDialog: GenericWarningFragmentDialog =   GenericWarningFragmentDialog.newInstance(title, message, null, posBtnTxt)
        genericWarningFragmentDialog.setDialogDelegate(this@showPopCancelOnMain)
        genericWarningFragmentDialog.show(
            supportFragmentManager,
            GenericWarningFragmentDialog::class.java.simpleName
        )
        isBackAllow = true
    }
}
