package com.renbevia.smartplus.presentation.refactor_view.adddevice

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns the activity's ViewModelStore when invoked, as a function value for ViewModel lookup.
 */
internal class AddDeviceActivityViewModelStoreLambda(private val activity: ComponentActivity) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
