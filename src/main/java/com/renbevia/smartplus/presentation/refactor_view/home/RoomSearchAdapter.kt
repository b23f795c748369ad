/*
 * Keeps the full room list fixed and shows a filtered subset in mShown. The filter builds that
 * subset off the UI thread, then publishResults swaps it in and redraws, so binding and counting
 * read only mShown.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.setImageByGroupName

/**
 * The room names CreateRoomActivity offers. Filtering keeps the names containing the typed text,
 * in any case, and puts the typed text itself first when no name equals it, so any name can be
 * chosen. A tap reports the name through OnGroupSelected.
 */
class RoomSearchAdapter(
    private val context: Context,
    private val rooms: List<String>,
    private val onGroupSelected: OnGroupSelected
) : RecyclerView.Adapter<RoomSearchAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as every room until the first filter result replaces it.
     */
    private var mShown: List<String> = rooms

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_room, parent, false))

    override fun getItemCount(): Int = mShown.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val name = mShown[position]
        holder.textViewRoom.text = name
        holder.imageViewRoom.setImageByGroupName(name)
        // The listener captures the name at bind time, so a tap reports the row as it was last
        // bound.
        holder.itemView.setOnClickListener { onGroupSelected.onGroupSelected(name) }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null or blank constraint becomes "", which every name contains, so the full list
            // comes back unchanged.
            val typed = constraint?.toString()?.trim().orEmpty()
            val matches = rooms.filter { it.contains(typed, ignoreCase = true) }
            // With rooms ["Kitchen", "Den"], typing "kit" gives ["kit", "Kitchen"], while typing
            // "den" gives just ["Den"] because an existing name equals it ignoring case.
            val result = if (typed.isEmpty() || matches.any { it.equals(typed, ignoreCase = true) }) {
                matches
            } else {
                listOf(typed) + matches
            }
            return FilterResults().apply {
                values = result
                count = result.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // This cast holds because performFiltering always stores a List<String> in values.
            mShown = results.values as List<String>
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewRoom: ImageView = itemView.findViewById(R.id.imageViewRoomType)
        val textViewRoom: TextView = itemView.findViewById(R.id.textViewRoomName)
    }

    /** Receives the chosen room name. */
    interface OnGroupSelected {
        fun onGroupSelected(groupName: String)
    }
}
