package com.renbevia.smartplus.presentation.refactor_view.node

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.RoomListDialog
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import javax.inject.Inject
import kotlin.coroutines.resume

/**
 * One device of a room, opened from the room's device list: it switches the device and sets its
 * brightness, colour or colour temperature, renames it, moves it to another room and removes it
 * (a reset, which takes it out of the mesh, then its cloud device). Every change of the mesh is
 * queued for upload to the cloud, which keeps the user's network.
 */
class NodeActivity : BaseActivity(R.layout.activity_node),
    ConfirmationDialog.ConfirmationDialogDelegate,
    RoomListDialog.MoveRoomDialogDelegate,
    AddEditDialog.EditNameDialogDelegate {

    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    private val mViewModel: NodeViewModel by viewModels()

    private var mNodeName = ""
    private var mRoomName = ""

    override fun initIntent() {
        mNodeName = intent.getStringExtra(KEY_NODE_NAME).orEmpty()
        mRoomName = intent.getStringExtra(Constants.KEY_GROUP).orEmpty()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = mNodeName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<View>(R.id.relative_proxy_indicator).gone()
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("NodeActivity initView $mNodeName")
        bindLightControls(findViewById(R.id.layoutLightControl), mViewModel, { mNodeName }, false, ::showErrorMessage)
        findViewById<View>(R.id.buttonRenameDevice).setOnClickListener {
            AddEditDialog.newInstance(getString(R.string.title_rename_device), mNodeName.split("-")[0])
                .apply { setTextMaxLength(25) }
                .show(supportFragmentManager, AddEditDialog::class.java.simpleName)
        }
        findViewById<View>(R.id.buttonMoveDevice).setOnClickListener {
            RoomListDialog.newInstance(MeshEngineManager.shared.mEngine.allGroups, mRoomName)
                .show(supportFragmentManager, RoomListDialog::class.java.simpleName)
        }
        findViewById<View>(R.id.buttonRemoveDevice).setOnClickListener {
            ConfirmationDialog.newInstance(getString(R.string.title_remove_device), getString(R.string.msg_remove_device))
                .show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * The name keeps the part after its last '-' that the mesh gave it, so "Lamp-1A2B" edited to
     * "Desk" becomes "Desk-1A2B". The mesh is renamed first; only then the local rows and the
     * cloud device follow.
     */
    override fun onSaveClicked(name: String, dialog: DialogFragment) {
        val parts = mNodeName.split("-")
        val newName = if (parts.size > 1) "$name-${parts.last()}" else name
        if (newName == mNodeName) {
            dialog.dismiss()
            return
        }
        MeshEngineManager.shared.mEngine.renameCom(mNodeName, newName) { _, status ->
            runOnUiThread {
                if (status == MeshState.ENGINE_SUCCESS.value) {
                    mViewModel.changeDeviceNameInDatabase(mNodeName, newName)
                    mViewModel.updateDeviceName(mNodeName, name, newName)
                    mNodeName = newName
                    supportActionBar?.title = newName
                    NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
                    dialog.dismiss()
                } else {
                    showError()
                }
            }
        }
    }

    override fun onCancelClicked() {}

    override fun onGroupselected(groupName: String, dialog: DialogFragment) {
        dialog.dismiss()
        moveToRoom(groupName)
    }

    /** A new room is made by CreateRoomActivity, which hands its name back; the device then moves there. */
    override fun addRoomCLicked(dialog: DialogFragment) {
        dialog.dismiss()
        startActivityForResult(Intent(this, CreateRoomActivity::class.java).putExtra("tag", "move"), REQUEST_NEW_ROOM)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val room = data?.getStringExtra(Constants.KEY_GROUP)
        if (requestCode == REQUEST_NEW_ROOM && resultCode == RESULT_OK && room != null) moveToRoom(room)
    }

    private fun moveToRoom(room: String) {
        showDialog()
        MeshEngineManager.shared.mEngine.moveComponentToGroup(mNodeName, mRoomName, room) { _, status ->
            runOnUiThread {
                hideDialog()
                if (status == MeshState.ENGINE_SUCCESS.value) {
                    mRoomName = room
                    NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
                    Toast.makeText(this, getString(R.string.msg_device_moved, room), Toast.LENGTH_SHORT).show()
                } else {
                    showError()
                }
            }
        }
    }

    /** The user confirmed the removal. */
    override fun onYesClicked() {
        resetDevice()
    }

    override fun onNoClicked() {}

    /**
     * Resets the device, which takes it out of the mesh. A reset that has not answered within
     * RESET_TIMEOUT_MS ends in a TimeoutCancellationException, on which YesClickedErrorHandler
     * offers a retry (retryResetDevice).
     */
    internal fun resetDevice() {
        showDialog()
        lifecycleScope.launch {
            val status = withTimeout(RESET_TIMEOUT_MS) {
                suspendCancellableCoroutine<Int> { continuation ->
                    MeshEngineManager.shared.mEngine.resetDevice(mNodeName) { _, status ->
                        if (continuation.isActive) continuation.resume(status)
                    }
                }
            }
            hideDialog()
            if (status == MeshState.ENGINE_SUCCESS.value) deviceRemoved() else showError()
        }.invokeOnCompletion(YesClickedErrorHandler(this))
    }

    /** Deletes the cloud device (its local row goes with it), tells analytics, and closes. */
    private fun deviceRemoved() {
        mViewModel.deleteDeviceFromCloud(mNodeName)
        val left = MeshEngineManager.shared.mEngine.getGroupComponent(mRoomName).size
        mAnalyticsManager.sendDeleteDeviceEvent(mNodeName, mRoomName, left)
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
        FileWrite.instance.save("Device removed : $mNodeName", FileWrite.Level.INFO)
        finish()
    }

    /** Asks whether to try a timed-out reset again; retry runs it. */
    fun retryResetDevice(retry: () -> Unit) {
        mAlertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.title_reset_timeout)
            .setMessage(R.string.msg_reset_timeout)
            .setPositiveButton(R.string.label_retry) { _, _ -> retry() }
            .setNegativeButton(R.string.label_cancel, null)
            .create()
        mAlertDialog?.show()
    }

    private fun showError() {
        Utility.snackBar(getString(R.string.error_device_update), findViewById(R.id.nodeContainer))
    }

    companion object {
        /** Extra with the device's name; the room's name comes under Constants.KEY_GROUP. */
        const val KEY_NODE_NAME = "node_name"
        private const val REQUEST_NEW_ROOM = 6001
        private const val RESET_TIMEOUT_MS = 30_000L

        fun start(context: Context, nodeName: String, roomName: String) {
            context.startActivity(
                Intent(context, NodeActivity::class.java)
                    .putExtra(KEY_NODE_NAME, nodeName)
                    .putExtra(Constants.KEY_GROUP, roomName)
            )
        }
    }
}

/** The retry YesClickedErrorHandler offers when a reset timed out: reset the same device again. */
fun createRetryAction(handler: YesClickedErrorHandler): () -> Unit = { handler.activity.resetDevice() }
