package com.renbevia.smartplus.presentation.refactor_view.profile

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.Utility

/**
 * The signed-in user's profile, opened from the drawer header: the email, and the first and last
 * name to change. Save sends the name to the cloud; once the cloud took it, the local user row
 * gets it too, so the drawer shows it from Home's next start.
 */
class ProfileActivity : BaseActivity(R.layout.activity_profile), ITCManagerCallback {

    /** The signed-in user's row, found by the stored "user_id" as HomeActivity finds it. */
    private var mUser: UserEntity? = null

    /** The name sent to the cloud, stored locally once the cloud took it. */
    private var mNewName = Pair("", "")

    private val editFirstName by lazy { findViewById<EditText>(R.id.editFirstName) }
    private val editLastName by lazy { findViewById<EditText>(R.id.editLastName) }

    override fun initIntent() {
        val userId = PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "") ?: ""
        mUser = AppDatabase.instance.userDao.getUsers().firstOrNull { userId == it.userId }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar's connection indicator is not driven here, so it is hidden.
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_profile)
        findViewById<TextView>(R.id.textViewEmail).text = mUser?.email
        editFirstName.setText(mUser?.firstName)
        editLastName.setText(mUser?.lastName)
        findViewById<Button>(R.id.buttonSaveProfile).setOnClickListener { saveName() }
    }

    private fun saveName() {
        val user = mUser ?: return
        val firstName = editFirstName.text.toString().trim()
        val lastName = editLastName.text.toString().trim()
        if (firstName.isEmpty()) {
            editFirstName.error = getString(R.string.error_group_not_empty)
            return
        }
        mNewName = Pair(firstName, lastName)
        showDialog()
        ThinCloudManager.updateUserWithName(firstName, lastName, user.email, this)
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        val user = mUser ?: return
        user.firstName = mNewName.first
        user.lastName = mNewName.second
        AppDatabase.instance.userDao.updateUser(user)
        runOnUiThread {
            hideDialog()
            Utility.snackBar(getString(R.string.msg_profile_saved), editFirstName)
        }
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        runOnUiThread {
            hideDialog()
            Utility.snackBar(message ?: getString(R.string.msg_profile_not_saved), editFirstName)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
