package com.renbevia.smartplus.presentation.refactor_view.room

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.node.NodeViewModel
import com.renbevia.smartplus.presentation.refactor_view.node.bindLightControls

/**
 * Controls RoomActivity's whole room at once: on/off, brightness, and colour or colour
 * temperature where the room's devices support them, through NodeViewModel's group calls.
 */
class MasterControlFragment : Fragment(R.layout.layout_light_control) {

    private val mViewModel: NodeViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val room = requireActivity() as RoomActivity
        bindLightControls(view, mViewModel, { room.mRoomName }, true, room::showErrorMessage)
    }
}
