/*
 * Shows room names in a RecyclerView, each row with the name, an icon picked by matching the name
 * against localized room-name strings, and a click that hands the name to a callback.
 * onCreateViewHolder inflates a row and ViewHolder finds its three views once; onBindViewHolder
 * then fills them for a position. Rows read roomsList at bind time, so the list's contents and
 * getItemCount must stay in step.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R

class RoomListAdapter(
    context: Context?,
    private val roomsList: ArrayList<String>,
    private val onGroupSelected: OnGroupSelected
) : RecyclerView.Adapter<RoomListAdapter.ViewHolder>() {

    private val layoutInflater: LayoutInflater
    private val mContext: Context?

    init {
        layoutInflater = LayoutInflater.from(context)
        mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // No parent is passed, so the row is not attached here; the RecyclerView adds it itself.
        val view = layoutInflater.inflate(R.layout.item_search_room, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return roomsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textViewRoom.text = roomsList[position]
        // Each branch resolves its string from mContext on every bind and compares it with the
        // name. If mContext is null, every branch compares with null and the row gets
        // ic_default_room. For example, a name equal to the room_name_kitchen string gets
        // ic_kitchen_02, and any name matching none of the seven strings falls to else.
        when {
            roomsList[position] == mContext?.getString(R.string.room_name_baby_room) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_baby_room)
            }

            roomsList[position] == mContext?.getString(R.string.room_name_bathroom) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_bathroom)
            }

            roomsList[position] == mContext?.getString(R.string.room_name_dining_room) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_dining_room)
            }

            roomsList[position] == mContext?.getString(R.string.room_name_kitchen) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_kitchen_02)
            }

            roomsList[position] == mContext?.getString(R.string.room_name_living_room) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_living_room)
            }

            roomsList[position] == mContext?.getString(R.string.room_name_bedroom) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_bedroom)
            }

            roomsList[position] == mContext?.getString(R.string.room_name_office) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_study_room)
            }

            else -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_default_room)
            }
        }
        // The listener captures the position from this bind, so it reports the name that was at
        // that index when the row was bound.
        holder.rlRoomDataHolder.setOnClickListener {
            onGroupSelected.onGroupSelected(
                roomsList[position]
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewGroupIcon: ImageView = itemView.findViewById(R.id.imageViewRoomType)
        val textViewRoom: TextView = itemView.findViewById(R.id.textViewRoomName)
        val rlRoomDataHolder: View = itemView.findViewById(R.id.rlRoomDataHolder)
    }

    interface OnGroupSelected {
        fun onGroupSelected(groupName: String)
    }
}
