package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.presentation.refactor_view.preset.PresetViewModel
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.refactor_common.BaseActivity

/**
 * Creates or edits one routine: its name and its tasks. "Add task" picks a room or device in
 * RoutineTaskActivity, a tap on a task edits it in RoutineTaskDetailActivity; both hand the task
 * back under "routineTaskBean", and it replaces the task on the same room or device. The confirm
 * item saves, the delete item removes the routine; both close the screen.
 */
class RoutineDetailActivity : BaseActivity(R.layout.activity_routine_detail) {

    private val mViewModel: PresetViewModel by viewModels()

    private lateinit var mRoutine: RoutineBean

    private val mTasks = mutableListOf<RoutineTaskBean>()

    private val mAdapter by lazy {
        RoutineTaskAdapter(mutableListOf()) { task ->
            startActivityForResult(
                Intent(this, RoutineTaskDetailActivity::class.java).putExtra("routineTask", task),
                REQUEST_TASK
            )
        }
    }

    override fun initIntent() {
        // Without the extra, or for a routine that is gone, a new routine is made.
        mRoutine = intent.getStringExtra(KEY_ROUTINE_ID)?.let { mViewModel.getRoutine(it) } ?: RoutineBean()
        mTasks.addAll(mRoutine.tasks)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar's connection indicator is not driven here, so it is hidden.
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_routine)
        findViewById<EditText>(R.id.editRoutineName).setText(mRoutine.routineName)
        findViewById<RecyclerView>(R.id.recyclerViewTasks).apply {
            layoutManager = LinearLayoutManager(this@RoutineDetailActivity)
            adapter = mAdapter
        }
        mAdapter.setData(mTasks)
        findViewById<Button>(R.id.buttonAddTask).setOnClickListener {
            startActivityForResult(Intent(this, RoutineTaskActivity::class.java), REQUEST_TASK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val task = data?.getParcelableExtra<RoutineTaskBean>("routineTaskBean")
        if (requestCode == REQUEST_TASK && resultCode == Activity.RESULT_OK && task != null) {
            val index = mTasks.indexOfFirst { it.deviceName == task.deviceName && it.isGroup == task.isGroup }
            if (index >= 0) mTasks[index] = task else mTasks.add(task)
            mAdapter.setData(mTasks)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mark_as_confirm_menu, menu)
        menu?.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.label_delete_routine)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mark_as_confirm -> {
                val name = findViewById<EditText>(R.id.editRoutineName).text.toString().trim()
                if (name.isEmpty()) {
                    Utility.snackBar(getString(R.string.error_routine_name_empty), findViewById(R.id.recyclerViewTasks))
                    return true
                }
                mRoutine.routineName = name
                mRoutine.tasks = mTasks.toMutableList()
                mViewModel.saveRoutine(mRoutine)
                finish()
            }
            MENU_DELETE -> {
                mViewModel.deleteRoutine(mRoutine.uuid)
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /** The extra naming the routine to edit by its uuid; absent for a new routine. */
        const val KEY_ROUTINE_ID = "routineId"
        private const val REQUEST_TASK = 1
        private const val MENU_DELETE = 2
    }
}
