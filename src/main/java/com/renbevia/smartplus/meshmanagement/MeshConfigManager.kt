/*
 * Fetches the mesh configuration from the server, caches it and falls back to the cached copy when
 * the fetch fails, then builds a new-application prompt. The network call runs on the IO
 * dispatcher and uses the dev endpoint when the test preference is set. A successful response with
 * a body is stored as JSON in the default shared preferences under "mesh_configuration_file",
 * which getMeshConfigFromLocal reads back. Whatever result is chosen is published to
 * meshConfigFlow and also returned. The new-application dialog is handed out at most once per
 * process, tracked by a flag on this singleton.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object MeshConfigManager {

    /**
     * Set only after a dialog has actually been built, so failed attempts leave it false and a
     * later call can try again.
     */
    private var isNewAppDialogShown = false  // should only display once within an app life cycle

    private val _meshConfigFlow = MutableStateFlow<MeshConfig?>(null)
    val meshConfigFlow: StateFlow<MeshConfig?> = _meshConfigFlow

    suspend fun requestMeshConfig() : MeshConfig? {
        // Any exception from the preference read or the API call is wrapped into an ApiResponse
        // rather than thrown, so the caller only ever branches on the response code below.
        val apiResponse: ApiResponse<MeshConfig> = withContext(Dispatchers.IO) {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                val config = if (prefs.getBoolean(TestConstants.readDevMeshConfig, false)) {
                    Api2Service.getApi().getDevMeshConfig()
                } else {
                    Api2Service.getApi().getMeshConfig()
                }
                ApiResponse(config)
            } catch (e: Exception) {
                ApiResponse<MeshConfig>(e)
            }
        }

        val meshConfig = if (apiResponse.code == 200) {
            FileWrite.getInstance().save("Mesh server : Getting Mesh config successfully", FileWrite.Level.INFO)
            // A 200 response with a null body also falls through to the cached copy via the elvis
            // operator.
            apiResponse.body?.also {
                val prefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                prefs.edit {
                    val meshConfigJson = Gson().toJson(apiResponse.body)
                    putString("mesh_configuration_file", meshConfigJson)
                }
            } ?: getMeshConfigFromLocal()
        } else {
            // Fall back to the locally cached config if the server fetch fails
            FileWrite.getInstance().save("Mesh server : Failed to get mesh config ${apiResponse.msg}", FileWrite.Level.INFO)
            getMeshConfigFromLocal()
        }

        // The flow is updated even when the result is null, for example when the fetch fails and
        // nothing was ever cached.
        _meshConfigFlow.value = meshConfig
        return _meshConfigFlow.value
    }

    /*
    * Read the mesh config last cached in the shared preferences
    *
    */
    private fun getMeshConfigFromLocal(): MeshConfig? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val meshConfigJson = prefs.getString("mesh_configuration_file", null)
        meshConfigJson?.also {
            LogUtil.d("check the message mesh config from SP $it")
        }

        // Returns null when nothing has been cached yet.
        return meshConfigJson?.let {
            Gson().fromJson(it, MeshConfig::class.java)
        }
    }

    fun getNewApplicationDialog(
        isForce: Boolean,
        newAppMessageTitle: Map<String, String>,
        newAppMessageContent: Map<String, String>,
        yesBlock:() -> Unit,
        noBlock: () -> Unit ) : ConfirmationDialog? { // switch title content by language

        // After one dialog has been returned, every later call returns null without building
        // anything.
        if (isNewAppDialogShown){
            FileWrite.getInstance().save("Not needs to prompt new app dialog", FileWrite.Level.INFO)
            return null
        }

        // Only flavors whose name contains "eu" follow the device language. For example, with
        // language "de" and a title map holding "de", the German pair is used, and without it the
        // "en" pair is used. Only the title map is checked, so a missing content entry for that
        // language still yields null.
        val titleAndContent =  if( BuildConfig.FLAVOR.contains("eu")){
            if (newAppMessageTitle.containsKey(Locale.getDefault().language)) {
                Pair(
                    newAppMessageTitle[Locale.getDefault().language],
                    newAppMessageContent[Locale.getDefault().language],
                )
            } else {
                Pair(
                    newAppMessageTitle["en"],
                    newAppMessageContent["en"],
                )
            }
        } else {
            Pair(
                newAppMessageTitle["en"],
                newAppMessageContent["en"],
            )
        }

        val titleStr = titleAndContent.first
        val msgStr = titleAndContent.second

        // A missing title or message logs an error and returns null, leaving the shown flag unset.
        if (titleStr == null|| msgStr == null){

            FileWrite.getInstance().save("Error Occurred while showing new app suggestion! " +
                    "---> Can't read title and content from json!!! Please check json file on cloud!", FileWrite.Level.ERROR)
            return null
        } else {

            // A forced prompt offers no "no" option, so only yesBlock can be reached.
            val confirmationDialog = ConfirmationDialog.newInstance(title = titleStr,
                message = msgStr,
                containsNoOption = !isForce
            ).also {dialog ->
                dialog.setDialogDelegate(object: ConfirmationDialog.ConfirmationDialogDelegate{
                    override fun onYesClicked() {
                        yesBlock()
                    }

                    override fun onNoClicked() {
                        noBlock()
                    }
                })
            }

            // Marked as shown when the dialog is created, not when it is displayed or dismissed.
            isNewAppDialogShown = true
            return confirmationDialog

        }
    }
}
