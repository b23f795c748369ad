/*
 * Shows routine tasks as a list of rows, each with an icon, a name and an on or off label. The
 * adapter writes into the mutable list it was given, and setData swaps that list's contents in
 * place. Each bound row gets a tap handler that passes its task to the constructor callback.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.ext.setImageByDeviceName
import com.renbevia.smartplus.ext.setImageByGroupName

class RoutineTaskAdapter(
    private val devices: MutableList<RoutineTaskBean>,
    private val onItemClick: (RoutineTaskBean) -> Unit
) : RecyclerView.Adapter<RoutineTaskAdapter.RoutineTaskViewHolder>() {

    /**
     * Clears and refills the constructor's list, so the caller's own list changes too, then
     * redraws every row because no finer change is reported.
     */
    fun setData(devices: List<RoutineTaskBean>) {
        this.devices.clear()
        this.devices.addAll(devices)
        notifyDataSetChanged()
    }

    inner class RoutineTaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val deviceIcon: AppCompatImageView = view.findViewById(R.id.deviceIcon)
        private val deviceName: AppCompatTextView = view.findViewById(R.id.deviceName)
        private val deviceStatus: AppCompatTextView = view.findViewById(R.id.deviceStatus)

        fun bind(routineTask: RoutineTaskBean, position: Int, onItemClick: (RoutineTaskBean) -> Unit) {
            // Assumes the inflated row has RecyclerView layout params; the cast throws otherwise.
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
            when (position) {
                0 -> {
                    layoutParams.topMargin = 10.getDp()
                    layoutParams.bottomMargin = 0
                }

                // With one item, position 0 is matched first, so that row gets a top margin but no
                // bottom margin.
                itemCount - 1 -> {
                    layoutParams.topMargin = 0
                    layoutParams.bottomMargin = 10.getDp()
                }

                else -> {
                    // Middle rows reset both margins because recycled views may keep margins from
                    // an earlier first or last position.
                    layoutParams.topMargin = 0
                    layoutParams.bottomMargin = 0
                }
            }
            // Reassigning the params makes the view take the changed margins.
            itemView.layoutParams = layoutParams
            // Groups and single devices use different icon lookups keyed by the same name.
            if (routineTask.isGroup) {
                deviceIcon.setImageByGroupName(routineTask.deviceName)
            } else {
                deviceIcon.setImageByDeviceName(routineTask.deviceName)
            }
            deviceName.text = routineTask.deviceName
            // isOff true shows the turn_off string; false shows turn_on.
            deviceStatus.text =
                deviceStatus.context.getString(if (routineTask.isOff) R.string.turn_off else R.string.turn_on)

            // Replaced on each bind, so a recycled row reports the task it now shows.
            itemView.setOnClickListener {
                onItemClick(routineTask)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineTaskViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_routine_task, parent, false)
        return RoutineTaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: RoutineTaskViewHolder, position: Int) {
        holder.bind(devices[position], position, onItemClick)
    }

    override fun getItemCount(): Int = devices.size
}
