package com.renbevia.smartplus.presentation.refactor_view.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.setImageByGroupName

/**
 * The home screen's room list: each row shows the room's icon, name and device count, with On and
 * Off buttons for the whole room. Tapping the row opens the room on its controls, tapping the
 * device count opens it on its device list; the delegate does the work.
 */
class GroupsAdapter(
    private val context: Context,
    groups: List<String>?,
    private val delegate: MeshGroupClickDelegate
) : RecyclerView.Adapter<GroupsAdapter.GroupViewHolder>() {

    private var mGroups: List<String> = groups ?: emptyList()

    /** Replaces the rows; the device counts are asked for again as rows are bound. */
    fun setGroupData(groups: List<String>) {
        mGroups = groups
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder =
        GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_room, parent, false))

    override fun getItemCount(): Int = mGroups.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = mGroups[position]
        val count = delegate.getDeviceCountOfGroup(group)
        holder.imageRoom.setImageByGroupName(group)
        holder.textRoomName.text = group
        holder.textDeviceCount.text =
            context.resources.getQuantityString(R.plurals.room_device_count, count, count)
        holder.itemView.setOnClickListener {
            delegate.onMeshGroupClick(group, holder.adapterPosition, false, count)
        }
        holder.textDeviceCount.setOnClickListener {
            delegate.onMeshGroupClick(group, holder.adapterPosition, true, count)
        }
        holder.buttonOn.setOnClickListener { delegate.onOnOffButtonClicked(group, true) }
        holder.buttonOff.setOnClickListener { delegate.onOnOffButtonClicked(group, false) }
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageRoom: ImageView = itemView.findViewById(R.id.imageViewRoomIcon)
        val textRoomName: TextView = itemView.findViewById(R.id.textViewHomeRoomName)
        val textDeviceCount: TextView = itemView.findViewById(R.id.textViewDeviceCount)
        val buttonOn: Button = itemView.findViewById(R.id.buttonRoomOn)
        val buttonOff: Button = itemView.findViewById(R.id.buttonRoomOff)
    }

    /**
     * What the home screen does for a row: open the room (deviceList tells whether on its device
     * list), switch all its bulbs, and count its devices.
     */
    interface MeshGroupClickDelegate {
        fun getDeviceCountOfGroup(groupName: String): Int
        fun onMeshGroupClick(group: String, position: Int, deviceList: Boolean, deviceCount: Int?)
        fun onOnOffButtonClicked(group: String, state: Boolean)
    }
}
