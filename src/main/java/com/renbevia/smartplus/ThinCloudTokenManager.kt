/*
 * Signs the user out when the app reports an expired access token. An observer attached by
 * register watches the isAccessTokenExpired LiveData. A true value ends the ThinCloud session,
 * shuts the mesh network and wipes local network files and data. It then clears the stored access
 * token and user id, shows a toast and sends the user to onboarding. deleteUser separately removes
 * the current user's database row, found through the same user_id preference.
 */
package com.renbevia.smartplus

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.ActivityStackManager
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import timber.log.Timber

class ThinCloudTokenManager private constructor() {

    companion object {
        /**
         * The instance is created on first access, and SYNCHRONIZED makes concurrent first calls
         * share that one instance.
         */
        val instance: ThinCloudTokenManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ThinCloudTokenManager()
        }
    }

    var mEmailId = ""
    /**
     * Callers set this to true to start the logout in register's observer, and the observer writes
     * false back itself.
     */
    val isAccessTokenExpired: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    fun register(owner: LifecycleOwner) {
        LogUtil.d("ThinCloudTokenManager is register")
        FileWrite.getInstance()
                .save("ThinCloudTokenManager is register", FileWrite.Level.INFO)
        // Observing with owner ties delivery to its lifecycle: changes arrive only while owner is
        // at least started, and the observer is removed when owner is destroyed.
        isAccessTokenExpired.observe(owner, androidx.lifecycle.Observer {

            LogUtil.d("[ACCESS TOKEN CHECK]received access token changed value----> ${isAccessTokenExpired.value}")

            if (isAccessTokenExpired.value!!) {

                // Reset the MLD to false
                isAccessTokenExpired.value = false

                // Logout operation
                logoutOperation()

                // The user row is matched by the user_id preference, and when no row matches, no
                // database update happens.
                var userId =
                        PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                                .getString("user_id", "") ?: ""

                val users = AppDatabase.instance.userDao.users
                val user = users.firstOrNull { it.userId == userId }


                user?.let {
                    it.accessToken = ""
                    AppDatabase.instance.userDao.updateUser(it)
                }


                // The user_id preference is cleared only after the row update, because the lookup
                // above needs the old id.
                val edit =
                        PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                                .edit()
                edit.putString("user_id", "")
                edit.apply()

                // Show toast here
                SmartPlusApplication.appContext?.run {
                    Toast.makeText(
                            this,
                            this.getString(R.string.access_token_expired),
                            Toast.LENGTH_SHORT
                    )
                            .show()
                }
                // Navigate to home
                ActivityStackManager.getTopActivity()?.run {
                    // This runs 3000 ms later on the main looper, so the toast shows before the
                    // task is replaced. With no top activity there is no navigation, but the log
                    // line below still runs.
                    Handler(Looper.getMainLooper()).postDelayed({
                        val intent = Intent(this, OnBoardingActivity::class.java)
                        // NEW_TASK with CLEAR_TASK discards the existing back stack, so Back
                        // cannot return to signed-in screens.
                        intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        FileWrite.getInstance().save("Jump to home page", FileWrite.Level.INFO)
                    }, 3000)
                }
                FileWrite.getInstance().save(
                        "Token expired or user does not exist",
                        FileWrite.Level.INFO
                )
            } else {
                FileWrite.getInstance().save(
                        "received access token changed return owner",
                        FileWrite.Level.INFO
                )
                LogUtil.d("[ACCESS TOKEN CHECK]received access token changed return owner")
            }
        })
    }

    /**
     * Deletes the database row whose userId equals the stored user_id. The preference itself is
     * left as it is, and nothing happens when no row matches.
     */
    fun deleteUser(){

        val pref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        var userId =
                pref.getString("user_id", "") ?: ""

        val users = AppDatabase.instance.userDao.users
        val user = users.firstOrNull { it.userId == userId }

        user?.let {
                AppDatabase.instance.userDao.deleteUser(it)
        }
    }

    private fun logoutOperation() {
        // Log out of Thincloud
        try {
            // Only ThincloudException is caught and logged, so the mesh and data cleanup below
            // still runs after a failed SDK logout. Other exceptions propagate to the caller.
            ThincloudSDK.logout()
        } catch (e: ThincloudException) {
            Timber.e(e.localizedMessage)
        }

        // disconnect and close the Sig-mesh network
        MeshEngineManager.shared.mEngine.disconnectNetwork()
        MeshEngineManager.shared.mEngine.closeNetwork()

        // Now remove the network-files & network local version
        Utility.deleteNetworkFiles(SmartPlusApplication.appContext)
        // Resets the stored local network version to 0 together with deleting the network files.
        Utility.setLocalNetworkVersion(SmartPlusApplication.appContext, 0)
        // Reset the complete database
        Utility.resetCompleteDatabase()
        // An upload that met the expired token is never answered: the network queue starts
        // empty, so the next sign-in's uploads run.
        NetworkQueue.instance.mQueue.clear()
        NetworkQueue.instance.isProcessing = false

    }
}
