package com.renbevia.smartplus.utils

/**
 * The environment the app talks to, taken from the settings ([Config]) of the running app.
 */
object Env {
    /** The ThinCloud client id sent with logins and account codes. */
    val THINCLOUD_CLIENTID: String
        get() = Config(ActivityStackManager.application)["thincloud.clientId"]
}
