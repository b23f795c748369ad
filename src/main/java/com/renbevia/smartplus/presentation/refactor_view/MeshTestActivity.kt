/*
 * A developer test screen that drives the shared mesh engine held by
 * MeshEngineManager.Companion.shared. onCreate routes every button to onClick, which creates,
 * opens, deletes, resets, connects to, exports or re-imports the mesh network under the engine's
 * current provisioner and network names. The switches write test flags either into default shared
 * preferences, which are read back on the next onCreate, or straight into TestConstants fields.
 * Importing goes through a file chooser: the picked URI returns in onActivityResult under request
 * code 140, is resolved to a path, and is handed to TestingMeshHandler. Uploading exported JSON
 * reports back through the ITCManagerCallback methods, which share mDialog with showDialog and
 * hideDialog.
 */
package com.renbevia.smartplus.presentation.refactor_view

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.CypressEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.TestingMeshHandler
import com.renbevia.smartplus.utils.PermissionManager
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import kotlinx.coroutines.launch
import java.io.File

class MeshTestActivity : AppCompatActivity(R.layout.activity_mesh_test), View.OnClickListener, ITCManagerCallback {
    /**
     * Used only by the import button, to check storage permission and, when it is missing, to
     * request it with code 180.
     */
    val mPermissionManager = PermissionManager()
    /**
     * Last progress dialog built by showDialog; hideDialog dismisses it but keeps the reference,
     * and the next showDialog replaces it with a fresh dialog.
     */
    private var mDialog: AlertDialog? = null
    /**
     * Both branches build a non-cancelable dialog around dialog_progress_view; an empty message,
     * the default from showDialog, leaves out the message line entirely.
     */
    private fun dialogDownloadProgress(message: String): AlertDialog {
        return if (message.isEmpty()) AlertDialog.Builder(this)
            .setView(
                LayoutInflater.from(this)
                    .inflate(R.layout.dialog_progress_view, null, false)
            )
            .setCancelable(false)
            .create()
        else AlertDialog.Builder(this)
            .setMessage(message)
            .setView(
                LayoutInflater.from(this)
                    .inflate(R.layout.dialog_progress_view, null, false)
            )
            .setCancelable(false)
            .create()
    }

    fun showDialog(message: String = "") {
        // Replace a dialog that is still showing with a new one
        if (mDialog?.isShowing == true) {
            mDialog?.dismiss()
            mDialog = null
        }
        mDialog = dialogDownloadProgress(message)
        mDialog?.show()
    }

    fun hideDialog() {
        // Does nothing when no dialog has been built yet, so the callbacks can call it even if
        // showDialog never ran.
        mDialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All eleven buttons share this activity as their listener, and onClick tells them apart
        // by view id.
        findViewById<Button>(R.id.exportMesh).setOnClickListener(this)
        findViewById<Button>(R.id.btnCreate).setOnClickListener(this)
        findViewById<Button>(R.id.btnImport).setOnClickListener(this)
        findViewById<Button>(R.id.btnDelete).setOnClickListener(this)
        findViewById<Button>(R.id.btnOpen).setOnClickListener(this)
        findViewById<Button>(R.id.btnConnect).setOnClickListener(this)
        findViewById<Button>(R.id.putFile).setOnClickListener(this)
        findViewById<Button>(R.id.closeWindow).setOnClickListener(this)
        findViewById<Button>(R.id.btnReset).setOnClickListener(this)
        findViewById<Button>(R.id.btnImportExport).setOnClickListener(this)
        findViewById<Button>(R.id.btn_changed_json).setOnClickListener(this)

        // This switch reads and writes a TestConstants field directly rather than a preference
        // key.
        findViewById<SwitchMaterial>(R.id.isMeshUpdate).isChecked = TestConstants.isMeshUpdateTest
        // These values are read once per onCreate; later toggles write the preferences but are
        // only seen here again when the activity is recreated. An unset meshSdkType falls back to
        // the default engine category's value.
        val isSendCCT : Boolean = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).getBoolean(TestConstants.testUIEnable, false)
        val isSupportGoogle : Boolean = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).getBoolean(TestConstants.supportGoogleProvision, false)
        val engineType : Int = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).getInt(TestConstants.meshSdkType, MeshEngineManager.EngineCategory.DefaultMeshEngineCate.value)

        findViewById<SwitchMaterial>(R.id.sw_support_google).isChecked = isSupportGoogle
        findViewById<SwitchMaterial>(R.id.sw_support_google).setOnCheckedChangeListener { buttonView, isChecked ->
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            // core-ktx edit applies the change asynchronously by default, since commit is false
            // unless asked for.
            defaultSP.edit {
                putBoolean(TestConstants.supportGoogleProvision, isChecked)
            }
        }

        findViewById<SwitchMaterial>(R.id.sw_send_cct).isChecked = isSendCCT
        findViewById<SwitchMaterial>(R.id.sw_send_cct).setOnCheckedChangeListener { buttonView, isChecked ->
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            defaultSP.edit {
                putBoolean(TestConstants.testUIEnable, isChecked)
            }
        }

        // Like the mesh-update switch, the old-version provisioning switch below writes its
        // TestConstants field directly, with no preference involved.
        findViewById<SwitchMaterial>(R.id.isMeshUpdate).setOnCheckedChangeListener { buttonView, isChecked ->
            TestConstants.isMeshUpdateTest = isChecked
        }

        findViewById<SwitchMaterial>(R.id.sw_allow_old_ver_provision).isChecked = TestConstants.allowOldVerProvision
        findViewById<SwitchMaterial>(R.id.sw_allow_old_ver_provision).setOnCheckedChangeListener { buttonView, isChecked ->
            TestConstants.allowOldVerProvision = isChecked
        }

        val isReadDevMeshConfig = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).getBoolean(
            TestConstants.readDevMeshConfig, false)
        findViewById<SwitchMaterial>(R.id.sw_read_dev_mesh_config).isChecked = isReadDevMeshConfig
        findViewById<SwitchMaterial>(R.id.sw_read_dev_mesh_config).setOnCheckedChangeListener { buttonView, isChecked ->
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            defaultSP.edit {
                putBoolean(TestConstants.readDevMeshConfig, isChecked)
            }
        }

        // Only the stored TeLink category counts as checked; any other stored value, including the
        // default, leaves the switch off. For example, a meshSdkType equal to
        // TeLinkMeshEngineCate.value turns the switch on and relabels it.
        var isChangeNetwork = false
        if (engineType == MeshEngineManager.EngineCategory.TeLinkMeshEngineCate.value) {
            isChangeNetwork = true
        }
        findViewById<SwitchMaterial>(R.id.sw_changed_network).isChecked = isChangeNetwork
        if (isChangeNetwork) {
            // The label is set only in this branch, so unchecking the switch later leaves the
            // TeLink text in place until the activity is recreated.
            findViewById<SwitchMaterial>(R.id.sw_changed_network).text = "Click Changed network\nnow : TeLink"
        }
        // Toggling only stores the category; it does not swap the engine held by MeshEngineManager
        // here. Unchecking always stores the default category, whatever other value was stored
        // before.
        findViewById<SwitchMaterial>(R.id.sw_changed_network).setOnCheckedChangeListener { buttonView, isChecked ->
            val engineCategory = if (isChecked) MeshEngineManager.EngineCategory.TeLinkMeshEngineCate
            else MeshEngineManager.EngineCategory.DefaultMeshEngineCate
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).edit {
                putInt(TestConstants.meshSdkType, engineCategory.value)
            }
        }
    }

    internal fun importNetwork(networkJson: String, isChecked: Boolean) {
        // The JSON goes to the current engine's importNetworkFile, and the type and status it
        // reports back are only logged.
        MeshEngineManager.Companion.shared.mEngine.importNetworkFile(networkJson) { type, status ->
            Log.e("CypressEngine", "importNetworkFile type -> $type status -> $status")
        }
    }

    fun openToSelectFile() {
        // Any MIME type is accepted so that a JSON file without a suffix can be picked; 140 is the
        // request code that onActivityResult matches.
        val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, "Select a Json file without suffix"), 140)
    }

    /**
     * This resolves a content URI to the file path stored in the MediaStore DATA column. When the
     * resolver returns no cursor, it falls back to the URI's own path. A provider with no DATA
     * column (or no row) has the picked document copied into the cache, and that copy's path is
     * returned.
     */
    private fun getRealPathFromURI(contentURI: Uri): String {
        val cursor = contentResolver.query(contentURI, null, null, null, null)
        return if (cursor == null) contentURI.path.toString() else {
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            // getColumnIndex gives -1 when the provider has no DATA column, so both checks must
            // pass before reading. A row whose DATA value is null also ends in the cache copy
            // below.
            val path = if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
            cursor.close()
            // The copy always uses the same cache file name, so each pick overwrites the previous
            // copy.
            path ?: File(cacheDir, "picked_network").also { copy ->
                contentResolver.openInputStream(contentURI)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            }.path
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancelled chooser, is dropped without further
        // action.
        if (resultCode == RESULT_OK) {
            if (requestCode == 140) {
                val uri = data?.getData()
                lifecycleScope.launch {
                    // The coroutine is tied to this activity's lifecycle; with no data or no URI,
                    // it runs and does nothing.
                    uri?.let { TestingMeshHandler.importTestngMeshStorage(getRealPathFromURI(it)) }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCreate -> {
                // Uses the engine's current names; the boolean result is only logged and shown in
                // a snackbar.
                val isCreated = MeshEngineManager.Companion.shared.mEngine.createNetwork(
                    MeshEngineManager.Companion.shared.mEngine.mProvisionName,
                    MeshEngineManager.Companion.shared.mEngine.mNetworkName
                )
                Log.e("CypressEngine", "createNetwork $isCreated")
                Utility.snackBar("createNetwork $isCreated", window.decorView.rootView)
            }
            R.id.btnDelete -> {
                // Deletion goes through CypressEngine.mMeshController rather than the current
                // engine, unlike btnReset, which deletes through mEngine.
                val deleteNetwork = CypressEngine.mMeshController.deleteNetwork(
                    MeshEngineManager.Companion.shared.mEngine.mProvisionName,
                    MeshEngineManager.Companion.shared.mEngine.mNetworkName
                )
                Utility.snackBar("deleteNetwork $deleteNetwork", window.decorView.rootView)
                Log.e("CypressEngine", "deleteNetwork $deleteNetwork")
            }
            R.id.btnImport -> {
                // Without permission this press only sends the request, so the chooser opens only
                // on a press made while permission is already held.
                if (mPermissionManager.hasStoragePermission(this)) openToSelectFile() else {
                    mPermissionManager.requestStoragePermssion(this, 180)
                }
            }
            R.id.btnOpen -> {
                MeshEngineManager.Companion.shared.mEngine.openNetwork(
                    MeshEngineManager.Companion.shared.mEngine.mProvisionName,
                    MeshEngineManager.Companion.shared.mEngine.mNetworkName,
                    { type, openStatus ->
                        if (openStatus == 0) {
                            val address =
                                MeshEngineManager.Companion.shared.mEngine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
                            Log.e("CypressEngine", "createGroup $address")
                            Utility.snackBar("createGroup $address", window.decorView.rootView
                            )
                        } else {
                            Utility.snackBar("createGroup error", window.decorView.rootView)
                        }
                    }
                )
            }
            R.id.btnConnect -> {
                MeshEngineManager.Companion.shared.mEngine.connectNetwork() { type, openStatus
                    ->
                    Log.e("SmartHome", "connectNetwork type -> $type openedStatus -> $openStatus")
                }
            }
            // The log line contains whatever exportNetworkFile returns, while the upload happens
            // in its callback; empty JSON skips the upload. This activity is passed as the
            // callback, so the result arrives in responseSuccess or responseError.
            R.id.putFile -> Log.e(
                "CypressEngine",
                "exportNetworkFile " + MeshEngineManager.Companion.shared.mEngine.exportNetworkFile { type, networkJson ->
                    if (networkJson.isNotEmpty()) ThinCloudManager.putNetworkFile(
                        "meshNetwork",
                        networkJson,
                        this@MeshTestActivity
                    )
                }
            )
            R.id.closeWindow -> finish()
            // The order matters: delete the network under the old names, rename both from
            // ANDROID_ID, then create and open under the new names. For an id of abc the names
            // become Network_abc and Provisioner_abc.
            R.id.btnReset -> {
                Log.e(
                    "CypressEngine", "deleteNetwork " + MeshEngineManager.Companion.shared.mEngine.deleteNetwork(
                        MeshEngineManager.Companion.shared.mEngine.mProvisionName,
                        MeshEngineManager.Companion.shared.mEngine.mNetworkName
                    )
                )
                // ANDROID_ID stays the same for this app and user on a device, so repeated resets
                // recreate the network under the same names.
                val provisionKey = Settings.Secure.getString(
                    SmartPlusApplication.appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
                MeshEngineManager.Companion.shared.mEngine.mNetworkName = "Network_$provisionKey"
                MeshEngineManager.Companion.shared.mEngine.mProvisionName = "Provisioner_$provisionKey"
                MeshEngineManager.Companion.shared.mEngine.createNetwork(
                    MeshEngineManager.Companion.shared.mEngine.mProvisionName,
                    MeshEngineManager.Companion.shared.mEngine.mNetworkName
                )
                Log.e(
                    "CypressEngine",
                    "createNetwork " + MeshEngineManager.Companion.shared.mEngine.mProvisionName + " mProvisionName " + MeshEngineManager.Companion.shared.mEngine.mProvisionName
                )
                MeshEngineManager.Companion.shared.mEngine.openNetwork(
                    MeshEngineManager.Companion.shared.mEngine.mProvisionName,
                    MeshEngineManager.Companion.shared.mEngine.mNetworkName
                ) { type, openStatus ->
                    Log.e("CypressEngine", "openNetwork type -> $type openedStatus -> $openStatus")
                }
            }
            // Disconnects first, then exports the current network and feeds its JSON straight back
            // into importNetwork; an empty export is not imported.
            R.id.btnImportExport -> {
                MeshEngineManager.Companion.shared.mEngine.disconnectNetwork()
                MeshEngineManager.Companion.shared.mEngine.exportNetworkFile { type, networkJson ->
                    if (networkJson.isNotEmpty()) importNetwork(networkJson, false)
                }
            }
            R.id.exportMesh -> {
                // Nothing is uploaded here; the exported JSON is only written to the log.
                MeshEngineManager.Companion.shared.mEngine.exportNetworkFile { type, networkJson ->
                    Log.e("CypressEngine", "exportNetworkFile $networkJson")
                }
            }
            R.id.btn_changed_json -> {
                Utility.snackBar("Temporary does not support", window.decorView.rootView
                )
            }
        }
    }

    override
    fun responseError(cmd: String, code: Int, message: String?) {
        // message may be null, in which case the snackbar reads "Error null".
        if (cmd == "putNetworkFile") {
            hideDialog()
            // An accepted upload whose reply could not be parsed comes to responseSuccess, so
            // every putNetworkFile error shows its message. Any other cmd is ignored here.
            Utility.snackBar("Error " + message, window.decorView.rootView
            )
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        // An accepted upload, also one whose reply could not be parsed, is shown as "Success".
        if (cmd == "putNetworkFile") {
            // obj is not read; the dialog is hidden and a fixed text is shown whatever the reply
            // holds.
            hideDialog()
            Utility.snackBar("Success", window.decorView.rootView)
        }
    }
}
