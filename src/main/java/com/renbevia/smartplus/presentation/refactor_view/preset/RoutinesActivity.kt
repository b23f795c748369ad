package com.renbevia.smartplus.presentation.refactor_view.preset

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineDetailActivity
import com.renbevia.smartplus.refactor_common.BaseActivity

/**
 * The list of routines, opened from the drawer's preset item: each row runs its routine from its
 * button or opens it for editing on a tap, and the add button starts a new one. The list is read
 * again on every return, so edits and deletions show.
 */
class RoutinesActivity : BaseActivity(R.layout.activity_routines) {

    private val mViewModel: PresetViewModel by viewModels()

    private val mAdapter = RoutinesListAdapter()

    override fun initIntent() {}

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar's connection indicator is not driven here, so it is hidden.
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_routines)
        findViewById<RecyclerView>(R.id.recyclerViewRoutines).apply {
            layoutManager = LinearLayoutManager(this@RoutinesActivity)
            adapter = mAdapter
        }
        findViewById<Button>(R.id.buttonAddRoutine).setOnClickListener { openRoutine(null) }
        mViewModel.mList.observe(this) { mAdapter.setList(it) }
    }

    override fun onResume() {
        super.onResume()
        mViewModel.getPresetInfo()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Opens RoutineDetailActivity on the routine with this uuid, or on a new one for null. */
    private fun openRoutine(uuid: String?) {
        startActivity(Intent(this, RoutineDetailActivity::class.java).putExtra(RoutineDetailActivity.KEY_ROUTINE_ID, uuid))
    }

    private inner class RoutinesListAdapter : RecyclerView.Adapter<RoutinesListAdapter.ViewHolder>() {
        private val routines = mutableListOf<RoutineBean>()

        fun setList(list: List<RoutineBean>) {
            routines.clear()
            routines.addAll(list)
            notifyDataSetChanged()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val routineName: TextView = view.findViewById(R.id.routineName)
            val buttonRun: Button = view.findViewById(R.id.buttonRunRoutine)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_routine, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val routine = routines[position]
            holder.routineName.text = routine.routineName
            holder.buttonRun.setOnClickListener { mViewModel.performRoutine(routine) }
            holder.itemView.setOnClickListener { openRoutine(routine.uuid) }
        }

        override fun getItemCount(): Int = routines.size
    }
}
