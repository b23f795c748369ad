/*
 * Lists the device names of the hosting room and lets the user open one or add a new device to it.
 * The fragment does not store the room name. It reads it from RoomActivity on each use, so a
 * rename made in the activity is picked up on the next resume or tap. On each resume it asks the
 * mesh engine for the group's members, gives them to the adapter, shows or hides the empty text,
 * and reports the count back to the activity for the toolbar subtitle.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.setImageByDeviceName
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity

/**
 * The devices of RoomActivity's room, as the engine lists the group's members. A tap opens the
 * device (NodeActivity); Add device opens AddDeviceActivity for this room. The list is read again
 * each time the screen comes back, so added, moved and removed devices show.
 */
class DeviceListFragment : Fragment(R.layout.fragment_device_list) {

    private val mAdapter = DeviceAdapter()

    /**
     * Casts the host on every read, so the fragment works only inside RoomActivity. The cast, or
     * requireActivity, throws if the fragment is attached elsewhere or not attached.
     */
    private val room: RoomActivity get() = requireActivity() as RoomActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recyclerViewRoomDevices).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
        }
        view.findViewById<View>(R.id.buttonAddDevice).setOnClickListener {
            // Gives AddDeviceActivity this room's current name under the "room_name" key.
            startActivity(Intent(context, AddDeviceActivity::class.java).putExtra("room_name", room.mRoomName))
        }
    }

    override fun onResume() {
        super.onResume()
        // Devices are plain name strings, and the same name drives the row text, the row icon and
        // the NodeActivity extra.
        val devices = MeshEngineManager.shared.mEngine.getGroupComponent(room.mRoomName)
        mAdapter.devices = devices
        mAdapter.notifyDataSetChanged()
        // With zero members the list stays empty and the no-devices text shows; with any members
        // the text is hidden.
        requireView().findViewById<View>(R.id.textNoDevices).apply { if (devices.isEmpty()) show() else gone() }
        // Keeps the toolbar subtitle in step with the real member count, which can differ from the
        // count passed in the start intent.
        room.showDeviceCount(devices.size)
    }

    private inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.Holder>() {
        var devices: List<String> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_room, parent, false))

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val name = devices[position]
            holder.name.text = name
            holder.icon.setImageByDeviceName(name)
            holder.itemView.setOnClickListener { NodeActivity.start(requireContext(), name, room.mRoomName) }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.imageViewRoomType)
            val name: TextView = view.findViewById(R.id.textViewRoomName)
        }
    }
}
