package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.refactor_common.BaseActivity

/**
 * Picks the room or device a new routine task acts on (rooms first, then devices), then sets
 * its state in RoutineTaskDetailActivity. A confirmed task is handed back to the caller under
 * "routineTaskBean"; backing out of the detail screen leaves this list open.
 */
class RoutineTaskActivity : BaseActivity(R.layout.activity_routine_task) {

    private val mViewModel: RoutineTaskViewModel by viewModels()

    override fun initIntent() {}

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar's connection indicator is not driven here, so it is hidden.
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_routine_task)
        findViewById<RecyclerView>(R.id.recyclerViewDevices).apply {
            layoutManager = LinearLayoutManager(this@RoutineTaskActivity)
            adapter = RoutineTaskAdapter(mViewModel.getAllDevices().toMutableList()) { task ->
                startActivityForResult(
                    Intent(this@RoutineTaskActivity, RoutineTaskDetailActivity::class.java).putExtra("routineTask", task),
                    REQUEST_TASK_DETAIL
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TASK_DETAIL && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val REQUEST_TASK_DETAIL = 1
    }
}
