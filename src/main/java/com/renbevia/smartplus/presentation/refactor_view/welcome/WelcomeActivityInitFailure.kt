package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.widget.Toast
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * Start-up failed: the user, the device list or the network file could not be had, or the mesh
 * could not be opened. The failure is shown and logged, then the user is signed out and taken back
 * to sign-in, from where start-up can run again.
 */
fun handleInitFailure(activity: WelcomeActivity) {
    FileWrite.instance.save("Welcome initialisation failed, sign out", FileWrite.Level.ERROR)
    activity.setInitialisationStatus(WelcomeActivity.Init.NETWORK_DISCONNECTED)
    // A toast, because it stays readable on the sign-in screen that follows.
    Toast.makeText(activity, WelcomeActivity.Init.NETWORK_DISCONNECTED.status, Toast.LENGTH_LONG).show()
    activity.logout()
}
