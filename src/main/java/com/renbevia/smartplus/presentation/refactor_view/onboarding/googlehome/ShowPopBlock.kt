package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tells that the bulb's connection broke off during its firmware update. The activity is the
 * dialog's delegate; it only closes the dialog.
 */
suspend fun showPopBlock(activity: GoogleHomeActivity) {
    withContext(Dispatchers.Main) {
        val dialog = GenericWarningFragmentDialog.newInstance(
            activity.getString(R.string.error_ota_upgrade_failed),
            activity.getString(R.string.device_disconnect_while_ota),
            activity.getString(R.string.label_ok)
        )
        dialog.setDialogDelegate(activity)
        dialog.show(activity.supportFragmentManager, GenericWarningFragmentDialog::class.java.simpleName)
    }
}
