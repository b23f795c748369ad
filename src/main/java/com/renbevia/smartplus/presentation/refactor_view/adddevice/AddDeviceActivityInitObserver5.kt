/*
 * Observes the putFile result after a successful provision and only writes a success or error line
 * to the log file.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import androidx.lifecycle.Observer
import com.renbevia.smartplus.utils.logfile.FileWrite

internal object AddDeviceActivityInitObserver5 : Observer<Boolean> {
    override fun onChanged(success: Boolean) {
        when (success) {
            true -> FileWrite.instance.save("Provision device success,and putFile Success")
            false -> FileWrite.instance.save("Provision device success,and putFile error")
        }
    }
}
