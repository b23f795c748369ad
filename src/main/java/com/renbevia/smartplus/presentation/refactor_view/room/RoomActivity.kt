/*
 * Hosts one room's screens and its room-level actions. The room name from the KEY_GROUP extra is
 * the key for every engine call here and in both fragments, which read it through mRoomName. The
 * two buttons swap MasterControlFragment and DeviceListFragment in one container. Rename and
 * delete go through dialogs whose delegate callbacks come back to this activity, and each
 * successful change queues PUT_USER_FILE on NetworkQueue.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.node.NodeViewModel
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import javax.inject.Inject

/**
 * A room: its master control (MasterControlFragment) and its device list (DeviceListFragment),
 * opened on the list when KEY_DEVICE_CLICK is set. The toolbar menu renames the room or deletes
 * it; deleting resets the room's devices and removes their cloud devices.
 */
class RoomActivity : BaseActivity(R.layout.activity_room),
    ConfirmationDialog.ConfirmationDialogDelegate,
    AddEditDialog.EditNameDialogDelegate {

    /**
     * This field must be injected before onYesClicked runs; reading it earlier makes the lateinit
     * access throw.
     */
    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    /**
     * Used here only to delete devices from the cloud after the room is deleted.
     */
    private val mViewModel: NodeViewModel by viewModels()

    /** The room's name, read by the fragments; renaming changes it. */
    var mRoomName = ""
        /**
         * Only this activity writes the name, so the fragments can read it but never change which
         * group they address.
         */
        private set

    override fun initIntent() {
        // A missing extra gives an empty name, which is then used as the group name in engine
        // calls.
        mRoomName = intent.getStringExtra(Constants.KEY_GROUP).orEmpty()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = mRoomName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Shows the caller's count before the device list loads; DeviceListFragment replaces it
        // when it resumes.
        showDeviceCount(intent.getIntExtra(Constants.KEY_DEVICE_COUNT, 0))
        findViewById<View>(R.id.relative_proxy_indicator).gone()
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("RoomActivity initView $mRoomName")
        findViewById<View>(R.id.buttonShowControl).setOnClickListener { showFragment(MasterControlFragment()) }
        findViewById<View>(R.id.buttonShowDevices).setOnClickListener { showFragment(DeviceListFragment()) }
        // On recreation the fragment manager restores the fragment that was shown, and this check
        // keeps it rather than replacing it with a fresh one.
        if (savedInstanceState == null) {
            val onDevices = intent.getBooleanExtra(Constants.KEY_DEVICE_CLICK, false)
            showFragment(if (onDevices) DeviceListFragment() else MasterControlFragment())
        }
    }

    private fun showFragment(fragment: Fragment) {
        // replace removes whatever fragment the container holds, so only one of the two is shown
        // at a time. No back stack entry is added, so Back leaves the room instead of switching
        // views.
        supportFragmentManager.beginTransaction().replace(R.id.roomFragmentContainer, fragment).commit()
    }

    /** Shown under the room's name; the device list updates it whenever it loads. */
    fun showDeviceCount(count: Int) {
        // The count is passed twice, once to pick the plural form and once as the format argument;
        // for example, 1 gives the singular string showing 1.
        supportActionBar?.subtitle = resources.getQuantityString(R.plurals.room_device_count, count, count)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionRenameRoom -> AddEditDialog.newInstance(getString(R.string.title_rename_room), mRoomName)
                .show(supportFragmentManager, AddEditDialog::class.java.simpleName)
            R.id.actionDeleteRoom -> ConfirmationDialog.newInstance(getString(R.string.title_delete_room), getString(R.string.msg_delete_room))
                .show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled items return true after showing their dialog. The user's answer arrives
        // later in the delegate callbacks below.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /** The engine refuses a name already used by a room or a device, with ENGINE_ERR_INVALID_ARGS. */
    override fun onSaveClicked(name: String, dialog: DialogFragment) {
        // If the name is unchanged, the dialog closes without calling the engine.
        if (name == mRoomName) {
            dialog.dismiss()
            return
        }
        // The result is handled on the UI thread because it touches the toolbar, the dialog and
        // mRoomName.
        MeshEngineManager.shared.mEngine.renameCom(mRoomName, name) { _, status ->
            runOnUiThread {
                when (status) {
                    MeshState.ENGINE_SUCCESS.value -> {
                        // The name changes only on success. On either error the dialog stays open
                        // so another name can be tried.
                        mRoomName = name
                        supportActionBar?.title = name
                        NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
                        dialog.dismiss()
                    }
                    MeshState.ENGINE_ERR_INVALID_ARGS.value -> showMessage(getString(R.string.room_name_exists))
                    else -> showMessage(getString(R.string.error_room_update))
                }
            }
        }
    }

    override fun onCancelClicked() {}

    /**
     * Deleting the group resets the devices in it, so their cloud devices are deleted too (each
     * with its analytics event) once the engine reports success.
     */
    override fun onYesClicked() {
        // The name and member list are captured before the engine call, so the cloud clean-up and
        // analytics use the members as they were before the delete.
        val room = mRoomName
        val devices = MeshEngineManager.shared.mEngine.getGroupComponent(room)
        showDialog()
        MeshEngineManager.shared.mEngine.deleteGroup(room) { _, status ->
            runOnUiThread {
                hideDialog()
                if (status == MeshState.ENGINE_SUCCESS.value) {
                    devices.forEachIndexed { index, device ->
                        mViewModel.deleteDeviceFromCloud(device)
                        // The last argument counts down the devices still to delete: with 3
                        // devices it is 2, then 1, then 0.
                        mAnalyticsManager.sendDeleteDeviceEvent(device, room, devices.size - index - 1)
                    }
                    NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
                    FileWrite.instance.save("Room deleted : $room", FileWrite.Level.INFO)
                    // Closes the screen, since the deleted room can no longer be read by the
                    // fragments.
                    finish()
                } else {
                    // On failure nothing is deleted from the cloud and the screen stays open.
                    showMessage(getString(R.string.error_room_update))
                }
            }
        }
    }

    override fun onNoClicked() {}

    private fun showMessage(message: String) {
        // The snackbar is anchored on the room's root container.
        Utility.snackBar(message, findViewById(R.id.roomContainer))
    }
}
