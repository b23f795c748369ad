/*
 * Shows the provisioning-failed dialog with both a retry and a cancel button on the main thread,
 * hands button events to the activity as its delegate, then sets isBackAllow to true.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AddDeviceActivity.showPopTryAgainOnMain() {
    // withContext suspends the caller until this block finishes on the main thread, where the
    // string lookups and the fragment transaction for show run.
    withContext(Dispatchers.Main) {
        val title: String = getString(R.string.provision_failed)
        val message: String = getString(R.string.unknown_error)
        val posBtnTxt : String= getString(R.string.retry)
        val negBtnTxt : String= getString(R.string.label_cancel)

        val genericWarningFragmentDialog: GenericWarningFragmentDialog   = GenericWarningFragmentDialog.newInstance(title, message, posBtnTxt, negBtnTxt)
        genericWarningFragmentDialog.setDialogDelegate(this@showPopTryAgainOnMain)
        genericWarningFragmentDialog.show(
            supportFragmentManager,
            GenericWarningFragmentDialog::class.java.simpleName
        )
        isBackAllow = true
    }
}
