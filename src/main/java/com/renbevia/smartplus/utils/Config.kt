package com.renbevia.smartplus.utils

import android.content.Context
import java.util.Properties

/**
 * The app's settings: the ThinCloud client settings (keys "thincloud.*") and the time server
 * ("ntp.host"), read from the asset [FILE], so that each machine sets them without a code change.
 */
class Config(context: Context) {
    private val properties = Properties().apply {
        context.assets.open(FILE).use { load(it) }
    }

    /** The value of [key], or "" when the settings do not name it. */
    operator fun get(key: String): String = properties.getProperty(key, "")

    companion object {
        const val FILE = "settings.properties"
    }
}
