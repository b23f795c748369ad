/*
 * Feeds a horizontal RecyclerView with routine tiles. The caller pushes the whole list in through
 * setList and gets taps back through the onRoutineClick lambda, so the adapter neither loads nor
 * runs routines itself.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean

/**
 * The home screen's row of routines: one tile per routine, and a tap on a tile runs it through
 * onRoutineClick.
 */
class RoutinesHorizontalAdapter(
    private val onRoutineClick: (RoutineBean) -> Unit
) : RecyclerView.Adapter<RoutinesHorizontalAdapter.RoutineViewHolder>() {

    /**
     * The adapter keeps its own copy, so later changes to the caller's list only show after
     * setList is called again.
     */
    private val routines = mutableListOf<RoutineBean>()

    /**
     * Replaces every tile at once, and notifyDataSetChanged redraws all rows without per-item
     * animation. An empty list leaves the row blank.
     */
    fun setList(list: List<RoutineBean>) {
        routines.clear()
        routines.addAll(list)
        notifyDataSetChanged()
    }

    class RoutineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val routineName: TextView = view.findViewById(R.id.routineName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineViewHolder =
        RoutineViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_routine_horizontal, parent, false)
        )

    override fun onBindViewHolder(holder: RoutineViewHolder, position: Int) {
        val routine = routines[position]
        holder.routineName.text = routine.routineName
        // The listener captures this row's routine, so a recycled holder gets a fresh listener on
        // each bind instead of keeping the previous tile's routine.
        holder.itemView.setOnClickListener { onRoutineClick(routine) }
    }

    override fun getItemCount(): Int = routines.size
}
