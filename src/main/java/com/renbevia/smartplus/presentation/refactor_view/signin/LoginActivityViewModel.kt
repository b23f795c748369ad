/*
 * Keeps the verified account in a view model that survives activity recreation.
 */
package com.renbevia.smartplus.presentation.refactor_view.signin

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class LoginActivityViewModel(application:Application) : AndroidViewModel(application) {
    var verifiedAccount: String? = null
}
