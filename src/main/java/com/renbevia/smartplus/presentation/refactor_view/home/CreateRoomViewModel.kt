package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renbevia.smartplus.meshmanagement.Checker
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * Creates a room, which is a group of the mesh, for CreateRoomActivity.
 */
class CreateRoomViewModel : ViewModel() {

    /** Whether the room was created, with its name. */
    val mAddGroup: MutableLiveData<Pair<Boolean, String>> by lazy {
        MutableLiveData<Pair<Boolean, String>>()
    }

    /**
     * A room may not take a name the mesh already uses for a room or a device: the engine refuses
     * such a name too.
     */
    fun isNameAlreadyUsed(name: String): Boolean =
        Checker.isGroupNameExist(name) || Checker.isDeviceNameExist(name)

    /**
     * Creates the group through the engine. A new room changes the mesh, so the network file is
     * queued for upload to the cloud, which keeps the user's mesh.
     */
    fun addNewGroup(name: String) {
        MeshEngineManager.shared.mEngine.createGroup(name) { _, status ->
            val created = status == MeshState.ENGINE_SUCCESS.value
            FileWrite.instance.save("createGroup $name status $status")
            if (created) NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
            mAddGroup.postValue(Pair(created, name))
        }
    }
}
