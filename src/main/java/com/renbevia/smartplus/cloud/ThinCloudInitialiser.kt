package com.renbevia.smartplus.cloud

import android.content.Context

import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI

import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.Config
import com.renbevia.smartplus.utils.Env

/**
 * Starts the cloud side when the app starts: the ThinCloud SDK with the app's client id,
 * ThinCloudManager with the settings and the SDK's API, and the command handler that turns the
 * cloud's device commands into mesh calls.
 */
class ThinCloudInitialiser(private val context: Context) {

    fun initialise() {
        ThincloudSDK.initialize(Env.THINCLOUD_CLIENTID)
        ThinCloudManager.init(Config(context), ThincloudAPI.getInstance().spec)
        ThincloudSDK.setHandler(YonomiMeshCommandHandler2())
    }
}
