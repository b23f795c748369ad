package com.renbevia.smartplus.appservice

import android.os.SystemClock
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.data.repository.SntpClient
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.ActivityStackManager
import com.renbevia.smartplus.utils.Config
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the sync with ThinCloud rests on: the server time that versions the uploaded network file,
 * and the account's local copy of the network file.
 */
object ThinCloudSyncUtils {
    private const val TIMEOUT_MS = 1000

    /**
     * The time now (GMT, milliseconds) from the time server the settings name ("ntp.host",
     * "ntp.port"). When no time server answers, the phone's own clock.
     */
    suspend fun getGMTTimeByNTP(client: SntpClient): Long = withContext(Dispatchers.IO) {
        val config = Config(ActivityStackManager.application)
        if (client.requestTime(config["ntp.host"], config["ntp.port"].toInt(), TIMEOUT_MS)) {
            client.ntpTime + SystemClock.elapsedRealtime() - client.ntpTimeReference
        } else {
            LogUtil.e("no answer from the time server, using the phone's clock")
            System.currentTimeMillis()
        }
    }

    /**
     * Keeps the network file the mesh was opened with as the local copy of the account in use:
     * stores [json] on its row when the row holds another file, and returns true (the network was
     * reopened from other data); false when the row already holds it or no account is in use.
     */
    fun syncData(json: String): Boolean {
        val userId = PreferenceManager.getDefaultSharedPreferences(ActivityStackManager.application)
            .getString("user_id", "")
        val userDao = AppDatabase.instance.userDao
        val user = userDao.users.find { it.userId == userId } ?: return false
        if (user.networkJson == json) return false
        user.networkJson = json
        userDao.updateUser(user)
        return true
    }
}
