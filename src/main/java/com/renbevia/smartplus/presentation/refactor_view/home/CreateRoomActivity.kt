/*
 * Lets the user pick a room name from a searchable list and creates a room group with it.
 * initIntent reads the mode tag and sets up the toolbar, then initView wires the observer, the
 * adapter and the search listener. The search text filters roomAdapter, and tapping a name comes
 * back through onGroupSelected, which asks CreateRoomViewModel to add the group. The result
 * arrives on mAddGroup, where the tag decides whether RoomActivity is opened or the group is
 * returned to the caller.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import javax.inject.Inject

class CreateRoomActivity : BaseActivity(R.layout.fragment_create_room),
    RoomSearchAdapter.OnGroupSelected {

    private lateinit var roomAdapter: RoomSearchAdapter

    private val mViewModel: CreateRoomViewModel by viewModels()

    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    /**
     * Holds the mode read in initIntent, which the mAddGroup observer uses to choose how to leave
     * the screen.
     */
    private var tag: String = ""
    override fun initIntent() {
        // A missing extra falls back to "create", and any other value makes a successful creation
        // return a result instead of opening RoomActivity.
        tag = intent.getStringExtra("tag") ?: "create"

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).gone()

    }

    override fun initView(savedInstanceState: Bundle?) {


        FileWrite.instance.save("CreateRoomActivity initView")

        // initAdapter must run before any text change, because the search listener uses the
        // lateinit roomAdapter.
        initObserver()
        initAdapter()
        initListener()

    }

    private fun initObserver() {
        mViewModel.mAddGroup.observe(this) {
            // The first value is the success flag, and the second is the group name sent to
            // analytics and passed on as KEY_GROUP.
            if (it.first) {
                mAnalyticsManager.sendAddRoomEvent(it.second)
                val intent = Intent(this, RoomActivity::class.java)
                intent.putExtra(Constants.KEY_GROUP, it.second)
                intent.putExtra(Constants.KEY_DEVICE_COUNT, 0)
                intent.putExtra(Constants.KEY_DEVICE_CLICK, true)
                // In create mode RoomActivity is started with request code 5001. Otherwise
                // RESULT_OK is set with this same intent, so the caller receives the group, device
                // count 0 and the click flag.
                if (tag == "create") {
                    startActivityForResult(intent, 5001)
                } else {
                    setResult(RESULT_OK, intent)
                }
                FileWrite.instance.save("Room created : " + it.second, FileWrite.Level.INFO)
                // Both success branches finish, so the progress dialog is not hidden here.
                finish()

            } else {
                // The dialog shown in onGroupSelected is hidden only on failure, and the screen
                // stays open so the user can pick again.
                hideDialog()
                Utility.snackBar(
                    "Try after some time",
                    findViewById<RelativeLayout>(R.id.container)
                )
                FileWrite.instance.save("Room creation Failed....", FileWrite.Level.INFO)
            }
        }
    }

    private fun initAdapter() {

        // Keeps the keyboard hidden on entry even though the search field is present.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // The list offered comes from a fixed string array resource, not from existing groups.
        val rooms = resources.getStringArray(R.array.all_rooms)
        var listRooms = rooms.toList() as ArrayList<String>
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewFilteredRooms).layoutManager =
            linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            findViewById<RecyclerView>(R.id.recyclerViewFilteredRooms).context,
            linearLayoutManager.orientation
        )
        findViewById<RecyclerView>(R.id.recyclerViewFilteredRooms).addItemDecoration(
            dividerItemDecoration
        )
        roomAdapter = RoomSearchAdapter(this, listRooms, this)
        findViewById<RecyclerView>(R.id.recyclerViewFilteredRooms).adapter = roomAdapter
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    fun initListener() {
        findViewById<EditText>(R.id.editTextSearch).addTextChangedListener(object :
            TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text that is null, blank or only whitespace filters with an empty string rather
                // than the raw spaces.
                if (!Utility.isStringNullOrWhiteSpace(s.toString())) {
                    roomAdapter.filter.filter(s)
                } else {
                    roomAdapter.filter.filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })
    }

    override fun onGroupSelected(groupName: String) {
        // The name is trimmed only for the duplicate check. When it is free, the progress dialog
        // is shown and the view model is asked to create it, and its outcome arrives through the
        // mAddGroup observer.
        val isExist: Boolean = mViewModel.isNameAlreadyUsed(groupName.trim())
        if (!isExist) {
            showDialog()
            mViewModel.addNewGroup(groupName)
        } else {
            Utility.snackBar(
                getString(R.string.room_name_exists),
                findViewById<RelativeLayout>(R.id.container)
            )
        }
    }
}
