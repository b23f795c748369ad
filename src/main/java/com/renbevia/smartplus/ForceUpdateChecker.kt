package com.renbevia.smartplus

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Tells whether the store has a newer app than this one, from the remote-config keys
 * SmartPlusApplication sets defaults for: an update is needed when "update_required" is true and
 * "force_update_current_version" is higher than this build's version name. The listener hears the
 * store link, whether the update is forced and the message to show.
 */
class ForceUpdateChecker {

    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String, updatedRequired: Boolean?, updateMsg: String?)
        fun onUpdateNotNeeded()
    }

    private var onUpdateNeededListener: OnUpdateNeededListener? = null

    fun onUpdateNeeded(listener: OnUpdateNeededListener): ForceUpdateChecker {
        onUpdateNeededListener = listener
        return this
    }

    fun check() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val storeVersion = remoteConfig.getString(KEY_CURRENT_VERSION)
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED) && isNewer(storeVersion, BuildConfig.VERSION_NAME)) {
            onUpdateNeededListener?.onUpdateNeeded(
                remoteConfig.getString(KEY_UPDATE_URL),
                remoteConfig.getBoolean(KEY_FORCE_UPDATE_REQUIRED),
                remoteConfig.getString(KEY_UPDATE_MSG)
            )
        } else {
            onUpdateNeededListener?.onUpdateNotNeeded()
        }
    }

    /** Compares dotted versions part by part as numbers: "2.1.10" is newer than "2.1.9". */
    private fun isNewer(version: String, than: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = than.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    companion object {
        const val KEY_UPDATE_REQUIRED = "update_required"
        const val KEY_FORCE_UPDATE_REQUIRED = "force_update_required"
        const val KEY_CURRENT_VERSION = "force_update_current_version"
        const val KEY_UPDATE_URL = "force_update_store_url"
        const val KEY_UPDATE_MSG = "force_update_msg"

        /** A checker for the screen [context]; the version compared is this build's. */
        @Suppress("UNUSED_PARAMETER")
        fun with(context: Context): ForceUpdateChecker = ForceUpdateChecker()
    }
}
