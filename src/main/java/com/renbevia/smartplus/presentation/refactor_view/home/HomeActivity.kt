/*
 * Runs the app's home screen: a list of rooms, a horizontal strip of routines, a navigation drawer
 * with the account, network status and info pages, and a cloud-upload prompt. initView wires the
 * LiveData observers, both adapters and the drawer, schedules a periodic BLE task and starts the
 * sync service. onResume then refreshes the connection status, the empty state and the routines
 * each time the screen returns. Room data reaches one adapter from two sources, the network
 * queue's group refresh and the view model's room list, and both update the same views. userBean
 * is loaded in initIntent and is read later by initLeftView and logoutOperation, so the drawer
 * header is filled only if initIntent has already run. onDestroy undoes the scheduling and removes
 * the mesh engine observer.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.PeriodicTask
import com.google.android.gms.gcm.Task
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.appservice.ThinCloudSyncService
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.zipFrom
import com.renbevia.smartplus.ext.zipOutputStream
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshbridge.MeshBLEConnectionService
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.MeshTestActivity
import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity
import com.renbevia.smartplus.presentation.refactor_view.dialog.MessageDialog
import com.renbevia.smartplus.presentation.refactor_view.firmware.FirmwareUpdateActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.PresetViewModel
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesHorizontalAdapter
import com.renbevia.smartplus.presentation.refactor_view.profile.ProfileActivity
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.android.synthetic.main.activity_drawer.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale

/**
 * Acts as the GroupsAdapter delegate, the click listener for its own views, the drawer's item
 * listener and the pull-to-refresh listener; initAdapter and initListener register it for each
 * role.
 */
class HomeActivity :
    BaseActivity(R.layout.activity_drawer),
    GroupsAdapter.MeshGroupClickDelegate,
    View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in initAdapter, which runs after initObserver. The observers that read it still see
     * it assigned, because LiveData delivers values only once the activity is at least started.
     */
    private lateinit var mAdapter: GroupsAdapter
    
    /**
     * Supplies the room list, the device sync, the per-group device counts and the on/off commands
     * used below.
     */
    val mViewModel: HomeViewModel by viewModels()
    private val mRoutinesViewModel: PresetViewModel by viewModels()

    /**
     * Lazy, so it is built the first time initAdapter or the routines observer touches it. Tapping
     * a routine in it calls performRoutine.
     */
    private val mRoutinesAdapter by lazy {
        RoutinesHorizontalAdapter(::performRoutine)
    }

    /**
     * Holds the task built in initTask. closeTasks cancels by tag and service class, not through
     * this reference.
     */
    private var periodicBLETask: Task? = null

    /**
     * The drawer header views below are looked up in initLeftView with safe calls, so each stays
     * null if the header or the id is missing.
     */
    private var rlProfile: RelativeLayout? = null
    private var labelName: TextView? = null
    private var labelEmail: TextView? = null
    private var linearOtherHomeExperiences: LinearLayout? = null
    private var navBack: MenuItem? = null
    /**
     * The local user row whose id matches the stored "user_id" preference. It is null when no row
     * matches, and logoutOperation blanks its access token.
     */
    var userBean: UserEntity? = null

    /**
     * Shown while the network queue reports a failed upload. Tapping the icon opens the sync
     * dialog through onClick.
     */
    private fun showDragDownTip() {
        findViewById<ImageView>(R.id.upload_cloud_img).show()
        findViewById<ImageView>(R.id.upload_cloud_img).startAnimation(breathingAnim)
    }

    /**
     * The animation is cleared before hiding, because breathingAnim repeats forever.
     */
    private fun hideDragDownTip() {
        findViewById<ImageView>(R.id.upload_cloud_img).clearAnimation()
        findViewById<ImageView>(R.id.upload_cloud_img).gone()
    }

    /**
     * Runs inside with(MeshEngineManager) so that `shared` refers to its engine holder throughout.
     */
    private fun initObserver() = with(MeshEngineManager) {

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        // Falls back to an empty id both when the key is absent and when the stored value is null.
        val userId: String = sharedPrefs.getString("user_id", "") ?: ""
        lifecycleScope.launch {
            // The first sync passes true. The syncs triggered later by engine changes pass false.
            mViewModel.syncDevicesWithOE(true, userId)
        }
        // Registered with this activity as owner and removed again in onDestroy. Both handler
        // arguments are ignored, and each change just triggers another sync on the main thread.
        shared.observeEnginesChanged(this@HomeActivity, networkChangedHandler = { _, _ ->
            runOnUiThread {
                lifecycleScope.launch {
                    mViewModel.syncDevicesWithOE(false, userId)
                }
            }
        })
        // Group refresh pushed by the network queue. Its body mirrors the mRoomList observer
        // below, so any change to one should go into both.
        NetworkQueue.instance.mRefreshGroup.observe(this@HomeActivity, Observer {
            swipeContainer.isRefreshing = false
            mAdapter.setGroupData(it)
            // The proxy indicator follows the engine's device list, not the room list. With no
            // devices at all it is hidden even if rooms exist.
            if (shared.mEngine.allDevices.isEmpty()) {
                relative_proxy_indicator.gone()
            } else {
                relative_proxy_indicator.show()
            }
            if (it.isEmpty()) {
                cvEmptyHomeScreen.show()
                recyclerViewRooms.gone()
            } else {
                cvEmptyHomeScreen.gone()
                recyclerViewRooms.show()
            }

            // "%01d" prints the count without padding, so 3 rooms gives "3", which is placed into
            // the my_rooms string.
            tvRoomCount.text = String.format(getString(R.string.my_rooms), String.format("%01d", it.size))
        })

        // Only switches the spinner on. The room observers and the queue callbacks switch it off
        // again.
        NetworkQueue.instance.mRefreshStates.observe(this@HomeActivity, Observer { isRefreshing ->
            if (isRefreshing) {
                swipeContainer.isRefreshing = true
            }
        })
        // The room list loaded by the view model, for example after getHomePageList in
        // refreshGroupList.
        mViewModel.mRoomList.observe(this@HomeActivity, Observer {
            swipeContainer.isRefreshing = false
            mAdapter.setGroupData(it)
            if (shared.mEngine.allDevices.isEmpty()) {
                relative_proxy_indicator.gone()
            } else {
                relative_proxy_indicator.show()
            }
            if (it.isEmpty()) {
                cvEmptyHomeScreen.show()
                recyclerViewRooms.gone()
            } else {
                cvEmptyHomeScreen.gone()
                recyclerViewRooms.show()
            }

            tvRoomCount.text = String.format(getString(R.string.my_rooms), String.format("%01d", it.size))
        })
        // The upload-failure flag shows or hides the animated cloud icon.
        NetworkQueue.instance.isFailToUploadNetwork.observe(this@HomeActivity, Observer {
            if (it) showDragDownTip() else hideDragDownTip()
        })
        // Hides the routines strip when the list is empty and always hands the list to the
        // adapter.
        mRoutinesViewModel.mList.observe(this@HomeActivity, Observer {
            LogUtil.d("fetch routines in home page check empty -> ${it.isEmpty()}")
            if (it.isNotEmpty()) {
                routinesRecyclerView.show()
            } else {
                routinesRecyclerView.gone()
            }
            mRoutinesAdapter.setList(it)
        })

        // Launches its own coroutine, so the version check does not hold up setup.
        checkMeshConfig()
    }

    /**
     * Fetches the remote config. If its Android target version is above VERSION_CODE, the upgrade
     * dialog is shown, forced when the upgrade type is not 0. For example, target 120 against a
     * current 118 with type 0 gives an optional dialog, and type 1 gives a forced one. A null
     * config or any exception is only logged.
     */
    private fun checkMeshConfig() = lifecycleScope.launch {
        try {
            val meshConfig = MeshConfigManager.requestMeshConfig()
            if (meshConfig == null) {
                Timber.e("checkMeshConfig get null data from server")
                return@launch
            }

            Timber.d("checkMeshConfig meshConfig = $meshConfig, current version = ${BuildConfig.VERSION_CODE}")

            if (meshConfig.targetVersionAndroid > BuildConfig.VERSION_CODE) {
                showNewAppSuggestion(
                    meshConfig.targetAppUpgradeType != 0,
                    meshConfig
                )
                return@launch
            }

        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
        }
    }

    /**
     * Returns early when the upgrade is optional and the installed version already reaches the
     * target. Calls from checkMeshConfig only come when the target is higher, so on that path this
     * never returns.
     */
    private fun showNewAppSuggestion(isForce: Boolean, meshConfig: MeshConfig) {

        if (meshConfig.targetAppUpgradeType == 0 && BuildConfig.VERSION_CODE >= meshConfig.targetVersionAndroid) {
            return
        }

        val titleMessage = meshConfig.newAppMessageTitle
        val content = meshConfig.newAppMessageContent

        // The first action opens newAppPathAndroid with ACTION_VIEW. The second closes this screen
        // only for a forced upgrade. If the manager returns no dialog, nothing is shown.
        MeshConfigManager.getNewApplicationDialog(isForce, titleMessage, content, {

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(meshConfig.newAppPathAndroid)
            startActivity(intent)

        }, {
            if (isForce) finish()
        })?.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    /**
     * Each return to the foreground re-reads the network state, which may start a reconnect,
     * re-checks the empty state and reloads the routines.
     */
    override fun onResume() {
        super.onResume()
        initConnectStatus()
        initHomeList()
        loadRoutines()
    }

    private fun loadRoutines() {
        mRoutinesViewModel.getPresetInfo()
    }

    private fun performRoutine(routine: RoutineBean) {
        mRoutinesViewModel.performRoutine(routine)
    }

    /**
     * When connected, the drawer item and the toolbar indicator turn green and the indicator stops
     * responding to taps. Otherwise the indicator becomes tappable, routed to clickReconnect
     * through onClick, and a connect attempt starts at once. The drawer status views are left as
     * they were in that branch.
     */
    private fun initConnectStatus() {
        val connectItem = navigationView.menu.findItem(R.id.navConnect)
        val view = connectItem.actionView as RelativeLayout
        val imageViewNetworkStatus = view.findViewById<ImageView>(R.id.imageViewNetworkStatus)
        val textViewNetworkStatusName = view.findViewById<TextView>(R.id.textViewNetworkStatusName)
        if (MeshEngineManager.shared.mEngine.isNetworkConnected) {
            imageViewNetworkStatus.setImageResource(R.drawable.network_indicator_green)
            textViewNetworkStatusName.text =
                getString(R.string.network_connected_to_network)

            img_status_indicator.setImageResource(R.drawable.network_indicator_green)
            btn_status_indicator.text = getString(R.string.label_connected)

            relative_proxy_indicator.setOnClickListener(null)
            relative_proxy_indicator.isClickable = false
        } else {
            relative_proxy_indicator.setOnClickListener(this)
            clickReconnect()
        }
    }


    /**
     * Back sends the whole task to the background instead of finishing, so the home screen and its
     * scheduled work stay alive.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            moveTaskToBack(true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Reads the stored user id and picks the first local user with that id. userBean stays null
     * when none matches. The database read runs on the calling thread.
     */
    override fun initIntent() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val userId: String = sharedPrefs.getString("user_id", "") ?: ""
        userBean = AppDatabase.instance.userDao.getUsers().firstOrNull { userId == it.userId }
    }

    /**
     * Observers go first, then the adapters they feed, the drawer toggle, the device save and the
     * background task. The header and listeners come last, once the views are ready.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("HomeActivity initView")

        initObserver()
        initAdapter()
        initActionBarDrawer()
        mViewModel.saveAllProvisionedDevicesToDatabaseIfNotPresent()
        initTask()

        // Only flavors whose name contains "eu" get the styled drawer headings.
        if (BuildConfig.FLAVOR.contains("eu")) setUpDrawerHeading()
        initLeftView()
        initListener()
    }

    private fun initLeftView() {
        rlProfile =
            navigationView?.getHeaderView(0)?.findViewById(R.id.rlProfile)
        labelEmail =
            navigationView?.getHeaderView(0)?.findViewById(R.id.textViewDrawerEmail)
        labelName =
            navigationView?.getHeaderView(0)?.findViewById(R.id.textViewDrawerName)
        linearOtherHomeExperiences =
            navigationView?.getHeaderView(0)
                ?.findViewById(R.id.linearOtherHomeExperiences)
        navBack = navigationView.menu.findItem(R.id.navBack)

        // The email is written only when non-empty, so an empty or missing value leaves the
        // layout's default text.
        var email = userBean?.email
        if (!email.isNullOrEmpty()) {
            labelEmail?.text = userBean?.email
        }

        var firstName = userBean?.firstName
        var lastName = userBean?.lastName
        // The name is written only when both parts are present. A user with a first name but an
        // empty last name keeps the default label.
        if (!firstName.isNullOrEmpty() && !lastName.isNullOrEmpty()) {
            labelName?.text = "${userBean?.firstName} ${userBean?.lastName}"
        }

        (navigationView.menu.findItem(R.id.version).actionView as RelativeLayout).findViewById<TextView>(R.id.versionText).apply {
            // Builds "v" + versionName + code + environment. For example, versionName 2.1, code
            // 45, flavor "eu" and build type "debug" give "v2.1 (45)(eudebug)", and a flavor
            // containing "prod" gives just "v2.1".
            text = "v" + packageManager.getPackageInfo(
                packageName,
                0
            ).versionName + getVersionCodeInfo() + getENVInfo()
        }

        // In "eu" flavors the imprint and back items are shown and the other-home option is
        // hidden.
        if (BuildConfig.FLAVOR.contains("eu")) {
            navigationView.menu.findItem(R.id.navImprint).isVisible = true
            linearOtherHomeExperiences?.visibility = View.GONE
            navBack?.isVisible = true
        }

        // In "us" flavors the best-practice item is hidden from the drawer.
        if (BuildConfig.FLAVOR.contains("us")) {
            navigationView.menu.findItem(R.id.bestPractice).isVisible = false
        }

        swipeContainer.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Every view here is handled by onClick, and drawer items by onNavigationItemSelected.
     */
    private fun initListener() {
        buttonAddRoom.setOnClickListener(this)
        rlProfile?.setOnClickListener(this)
        linearOtherHomeExperiences?.setOnClickListener(this)
        navigationView.setNavigationItemSelectedListener(this)
        swipeContainer.setOnRefreshListener(this)
        upload_cloud_img.setOnClickListener(this)
        tvRoomCount.setOnClickListener(this)
    }

    private fun initAdapter() {
        // The adapter gets this activity as both the context and the click and count delegate.
        mAdapter = GroupsAdapter(this, null, this)
        recyclerViewRooms.layoutManager = LinearLayoutManager(this)
        recyclerViewRooms.itemAnimator = DefaultItemAnimator()
        recyclerViewRooms.adapter = mAdapter

        // The routines strip scrolls horizontally and is not reversed.
        routinesRecyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        routinesRecyclerView.itemAnimator = DefaultItemAnimator()
        routinesRecyclerView.adapter = mRoutinesAdapter
    }

    /**
     * The toggle keeps the toolbar's drawer icon in step with the drawer's open and closed state.
     * syncState sets it correctly on first display.
     */
    private fun initActionBarDrawer() {
        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayoutHome,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayoutHome.addDrawerListener(toggle)
        toggle.syncState()

        // Clearing the tint list lets the menu icons keep their own colors instead of the theme
        // tint.
        navigationView.itemIconTintList = null

    }

    /**
     * Schedules MeshBLEConnectionService every 30 minutes (1800 s) with a 15-minute (900 s) flex
     * window, so each run may happen in the last quarter hour of its period. The task survives
     * reboots and needs any network but no charging. With setUpdateCurrent(false), a task already
     * scheduled under the same tag is kept rather than replaced. The sync service is started right
     * after.
     */
    private fun initTask() {
        FileWrite.instance.save("HomeActivity initTask Start service")
        periodicBLETask = PeriodicTask.Builder()
            .setService(MeshBLEConnectionService::class.java)
            .setFlex(15 * 60L).setPeriod(30 * 60.toLong()) /*For every 30 minutes. */
            .setPersisted(true) /*Persists even after the phone reboot*/
            .setRequiredNetwork(Task.NETWORK_STATE_ANY) /*Any type of network connection*/
            .setRequiresCharging(false) /*No need for the device to be charging*/
            .setUpdateCurrent(false).setTag(packageName).build()
        GcmNetworkManager.getInstance(this)
            .schedule(periodicBLETask)
        startService(Intent(baseContext, ThinCloudSyncService::class.java))
    }

    /**
     * Each of the three heading items gets the nav_Header text appearance over its full title.
     * Styling the title span rather than the item keeps it a normal menu entry.
     */
    private fun setUpDrawerHeading() {
        with(navigationView.menu) {
            for (item in listOf(R.id.navNetworkStatus, R.id.navHelp, R.id.navLegal)) {
                val menuItem: MenuItem = findItem(item)
                val spanString = SpannableString(menuItem.title)
                spanString.setSpan(
                    TextAppearanceSpan(
                        this@HomeActivity,
                        R.style.nav_Header
                    ), 0, spanString.length, 0
                )
                menuItem.title = spanString
                navigationView.setNavigationItemSelectedListener(this@HomeActivity)
            }
        }
    }

    /**
     * Empty for any flavor containing "prod", ignoring case. Otherwise it adds " (versionCode)"
     * with a leading space.
     */
    private fun getVersionCodeInfo(): String {
        return if (BuildConfig.FLAVOR.contains("prod", ignoreCase = true)) {
            ""
        } else {
            " (" + (packageManager.getPackageInfo(packageName, 0).versionCode) + ")"
        }
    }

    /**
     * Flavor and build type are joined with no separator, for example "eu" and "release" give
     * "(eurelease)". Prod flavors add nothing.
     */
    private fun getENVInfo(): String {
        return if (BuildConfig.FLAVOR.contains("prod", ignoreCase = true)) {
            ""
        } else {
            "(" + BuildConfig.FLAVOR + BuildConfig.BUILD_TYPE + ")"
        }
    }

    /**
     * Uses getGroupData only to choose between the empty card and the list. The adapter's contents
     * still come from the observers.
     */
    private fun initHomeList() {


        // Runs on the main thread, since it touches views after suspending for the group data.
        lifecycleScope.launch(Dispatchers.Main) {
            if (MeshEngineManager.shared.mEngine.allDevices.isEmpty()) {
                relative_proxy_indicator.gone()
            } else {
                relative_proxy_indicator.show()
            }

            val groupData = mViewModel.getGroupData()

            if (groupData.isEmpty()) {
                cvEmptyHomeScreen.show()
                recyclerViewRooms.gone()
            } else {
                cvEmptyHomeScreen.gone()
                recyclerViewRooms.show()
            }
        }
    }

    private fun openCreateRoomActivity() {
        // CLEAR_TOP reuses an existing CreateRoomActivity above this one, and 1002 is the request
        // code passed on.
        val intent = Intent(this, CreateRoomActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 1002)
    }

    override fun onStop() {
        super.onStop()
        FileWrite.instance.save("HomeActivity onStop")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtil.d("HomeActivity onSaveInstanceState")
        // Logged to the log file before the state is saved.
        FileWrite.instance.save("HomeActivity onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    /**
     * Dispatches by view id. The room-count label opens MeshTestActivity.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonAddRoom -> {
                openCreateRoomActivity()
            }
            R.id.linearOtherHomeExperiences -> {
                logoutFromHome()
            }
            R.id.relative_proxy_indicator -> {
                clickReconnect()
            }
            R.id.rlProfile -> {
                startActivity(Intent(this, ProfileActivity::class.java))
            }
            R.id.tvRoomCount -> {
                startActivity(Intent(this, MeshTestActivity::class.java))
            }
            R.id.upload_cloud_img -> {
                // Confirming the dialog uploads the local network, and cancelling only ends the
                // spinner.
                showSyncNetworkDialog { it ->
                    syncNetworkLogic(it)
                }
            }
        }
    }

    private fun clickReconnect() {
        MeshEngineManager.shared.mEngine.connectNetwork()
    }

    /**
     * Both buttons lead to the onboarding screen, but only the confirm button wipes the local
     * session first through logoutOperation.
     */
    private fun logoutFromHome() {
        val dialog = MessageDialog(R.layout.dialog_logout)
        dialog.mTitleText = resources.getString(R.string.label_other_option)
        dialog.sureClick {
            logoutOperation()
            moveToLogin()
        }
        dialog.cancelClick {
            moveToLogin()
        }
        dialog.show(
            supportFragmentManager,
            "androidx.preference.PreferenceFragment.DIALOG"
        )
    }

    /**
     * Handles drawer items. Each branch either starts a screen or changes the status views. The
     * handler returns true for every id, including ones it does not match.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navConnect -> {
                // The status views are set to a yellow "searching" state before the connect call.
                runOnUiThread {
                    val imageViewNetworkStatus = item.actionView!!.findViewById<ImageView>(R.id.imageViewNetworkStatus)
                    val textViewNetworkStatusName = item.actionView!!.findViewById<TextView>(R.id.textViewNetworkStatusName)
                    imageViewNetworkStatus.setImageResource(R.drawable.network_indicator_yellow)
                    textViewNetworkStatusName.text = getString(R.string.network_searching_for_network)
                    val ibConnectNetwork = item.actionView!!.findViewById<ImageView>(R.id.ibConnectNetwork)
                    val rotationFromResource = AnimationUtils.loadAnimation(this, R.anim.rotation)
                    rotationFromResource.isFillEnabled = true
                    // Spins from 360 to 0 degrees around the view's center, so the icon turns
                    // counter-clockwise once every 5000 ms. It repeats until the view's animation
                    // is replaced or cleared.
                    val rotateAnim = RotateAnimation(
                        360f,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                    )
                    rotateAnim.duration = 5000
                    rotateAnim.repeatCount = Animation.INFINITE
                    ibConnectNetwork.startAnimation(rotateAnim)
                }
                MeshEngineManager.shared.mEngine.connectNetwork()
            }
            R.id.navFirmwareUpdate -> {
                startActivity(Intent(this, FirmwareUpdateActivity::class.java))
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // This is already the rooms screen, so the item only closes the drawer.
            R.id.navMyRooms -> {
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }

            R.id.navPreset -> {
                val intent = Intent(this, RoutinesActivity::class.java)
                // The "pageType" extra asks RoutinesActivity for its list form.
                intent.putExtra("pageType", "listType")
                startActivity(intent)
            }
            R.id.mesh_repair -> {
                startActivity(Intent(this, MeshRepairActivity::class.java))
            }
            // In "us" flavors this opens a custom tab. Otherwise AboutActivity gets a URL picked
            // by the device language.
            R.id.bestPractice -> {
                if (BuildConfig.FLAVOR.contains("us")) {
                    Utility.openCustomTab(this, ("https://www.forum.example/t/best-practices-for-using-your-smart-bluetooth-lights/117"))
                } else {
                    val intent = Intent(this, AboutActivity::class.java)
                    // The two-letter language code of the default locale chooses the page.
                    // Languages not listed fall through to else.
                    when (Locale.getDefault().language) {
                        "de" -> intent.putExtra("key_url", "https://www.vendor-de.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte")
                        "it" -> intent.putExtra("key_url", "https://www.vendor-it.example/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-bluetooth")
                        "fr" -> intent.putExtra("key_url", "https://www.vendor-fr.example/particuliers/smart/faq/faq-sur-les-produits-bluetooth-smart")
                        "ko" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products")
                        "es" -> intent.putExtra("key_url", "https://www.vendor-es.example/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-bluetooth")
                        "ja" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/smart-faq-jp/faq-for-smart-bluetooth-products-jp")
                        "en" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products")
                        else -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                    }
                    // Each info page passes its own integer "key": 5 here, 6 for imprint, 1 for
                    // terms, 0 for privacy and 4 for acknowledgements.
                    intent.putExtra("key", 5)
                    startActivity(intent)
                }
                drawerLayoutHome.closeDrawer(GravityCompat.START)

            }
            R.id.navImprint -> {
                val intent = Intent(this, AboutActivity::class.java)
                // Imprint pages have their own language table, which includes Turkish and leaves
                // out Korean and Japanese.
                when (Locale.getDefault().language) {
                    "de" -> intent.putExtra("key_url", "https://www.vendor-de.example/consumer/unternehmen/ueber-uns/impressum")
                    "fr" -> intent.putExtra("key_url", "https://www.vendor-fr.example/particuliers/entreprise/a-propos/mentions-legales")
                    "es" -> intent.putExtra("key_url", "https://www.vendor-es.example/consumidor/empresa/acerca-de/aviso-legal")
                    "tr" -> intent.putExtra("key_url", "https://www.vendor-tr.example/sirket/hakkimizda/yasal-uyari/index.jsp")
                    "it" -> intent.putExtra(
                        "key_url",
                        "https://www.vendor-it.example/consumatore-privato/azienda/lazienda/avviso-legale"
                    )
                    else -> intent.putExtra("key_url", "https://www.vendor.example/professional/company/about-us/legal-notice")
                }
                intent.putExtra("key", 6)
                startActivity(intent)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            R.id.version -> {
                @Suppress("UNUSED_EXPRESSION") SmartPlusApplication.appContext.filesDir
            }
            R.id.navTermOfUse -> {
                val intent = Intent(this, AboutActivity::class.java)
                // "us" flavors show the terms from a bundled asset. Other flavors pick a web page
                // by language.
                if (BuildConfig.FLAVOR.contains("us")) {
                    intent.putExtra("key_url", "file:///android_asset/termsofuse.html")
                } else {
                    when (Locale.getDefault().language) {
                        "de" -> intent.putExtra("key_url", "https://www.vendor-de.example/consumer/smart/terms-of-use-of-app")
                        "fr" -> intent.putExtra("key_url", "https://www.vendor-fr.example/particuliers/smart/conditions-dutilisation-de-lapplication")
                        "it" -> intent.putExtra("key_url", "https://www.vendor-it.example/consumatore-privato/smart/termini-duso-dellapp")
                        "ko" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app-kr")
                        "ja" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app-jp")
                        "es" -> intent.putExtra("key_url", "https://vendor-es.example/consumidor/smart/terminos-de-uso-de-la-aplicacion")
                        "tr" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app-tr")
                        else -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                    }
                }
                intent.putExtra("key", 1)
                startActivity(intent)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }

            R.id.navPrivacyPolicy -> {
                val intent = Intent(this, AboutActivity::class.java)
                // Privacy follows the same rule: a bundled asset for "us", otherwise a web page
                // chosen by language.
                if (BuildConfig.FLAVOR.contains("us")) {
                    intent.putExtra("key_url", "file:///android_asset/privacypolicy.html")
                } else {
                    when (Locale.getDefault().language) {
                        "de" -> intent.putExtra("key_url", "https://www.vendor-de.example/consumer/smart/app-datenschutzerklaerung")
                        "fr" -> intent.putExtra("key_url", "https://www.vendor-fr.example/particuliers/smart/politique-de-confidentialite-de-lapplication")
                        "it" -> intent.putExtra("key_url", "https://www.vendor-it.example/consumatore-privato/smart/politica-di-privacy-per-lapp")
                        "ko" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app-kr")
                        "ja" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app-jp")
                        "es" -> intent.putExtra("key_url", "https://vendor-es.example/consumidor/smart/pol%C3%ADtica-de-privacidad-de-la-aplicacion")
                        "tr" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app-tr")
                        else -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app")
                    }
                }
                intent.putExtra("key", 0)
                startActivity(intent)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            R.id.navAcknowledge -> {
                val intent = Intent(this, AboutActivity::class.java)
                // Only the asset file differs between "us" and other flavors. The page is never
                // chosen by language.
                if (BuildConfig.FLAVOR.contains("us")) {
                    intent.putExtra("key_url", "file:///android_asset/acknowledgements.html")
                } else {
                    intent.putExtra("key_url", "file:///android_asset/acknowledgements_eu_eng.html")
                }
                intent.putExtra("key", 4)
                startActivity(intent)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            R.id.help -> {
                if (SmartPlusApplication.appContext.filesDir != null) {
                    // Zipping runs on the IO dispatcher, and only the share call returns to the
                    // main thread.
                    lifecycleScope.launch(Dispatchers.IO) {
                        // The app's log and the part already rolled into its zip, zipped into one
                        // file that the share sheet hands to the user's mail app.
                        val log = FileWrite.instance
                        // Files that do not exist yet are dropped, so a missing log or zip is left
                        // out of the bundle.
                        val parts = listOf(log.logFile, log.zipFile).filter { it.exists() }
                        log.allZipFile.zipOutputStream().zipFrom(*parts.map { it.path }.toTypedArray())
                        withContext(Dispatchers.Main) {
                            // The share is handed the zip's directory and file name separately.
                            // The `!!` needs allZipFile to have a parent directory.
                            AppTools.shareFile(this@HomeActivity, log.allZipFile.parentFile!!, log.allZipFile.name)
                        }
                    }
                }
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            R.id.navBack -> {
                // Same flow as the other-home option in the header.
                logoutFromHome()
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Undoes initTask: it cancels the periodic task and stops the sync service.
     */
    private fun closeTasks() {
        FileWrite.instance.save("HomeActivity closeTasks stop service")
        // The periodic task was scheduled with the package name as its tag
        GcmNetworkManager.getInstance(this).cancelTask(
            packageName,
            MeshBLEConnectionService::class.java
        )
        this.stopService(Intent(baseContext, ThinCloudSyncService::class.java))
    }

    /**
     * Cancels the background work and removes the engine observer registered in initObserver
     * before the base teardown runs.
     */
    override fun onDestroy() {
        LogUtil.d("HomeActivity onDestroy")
        FileWrite.instance.save("HomeActivity onDestroy")
        closeTasks()
        with(MeshEngineManager) {
            shared.removeObserver(this@HomeActivity)
        }
        finish()
        super.onDestroy()
    }

    /**
     * Called when the user pulls the room list down.
     */
    override fun onRefresh() {
        refreshGroupList()
    }


    /**
     * Queues GET_USER_FILE. Its callback reloads the home list, and the room observers then end the
     * spinner.
     */
    private fun refreshGroupList() {
        FileWrite.instance.save("Manually pull down refresh getHomePageList start", FileWrite.Level.INFO)
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.GET_USER_FILE) { _, _ ->
            FileWrite.instance.save("Manually pull down refresh getHomePageList End")
            // The room list is reloaded in this activity's scope, so it is dropped if the activity
            // is destroyed first.
            lifecycleScope.launch {
                mViewModel.getHomePageList()
            }
        }
    }

    /**
     * Opens the room screen with the group name, its device count and the device-list flag as
     * extras.
     */
    override fun onMeshGroupClick(
        group: String,
        position: Int,
        deviceList: Boolean,
        deviceCount: Int?
    ) {
        val intent = Intent(this, RoomActivity::class.java)
        intent.putExtra(Constants.KEY_GROUP, group)
        intent.putExtra(Constants.KEY_DEVICE_COUNT, deviceCount)
        intent.putExtra(Constants.KEY_DEVICE_CLICK, deviceList)
        startActivity(intent)
    }

    /**
     * When showErrorMessage returns false, the toggle is dropped and the view model is not told.
     */
    override fun onOnOffButtonClicked(group: String, state: Boolean) {
        if (!showErrorMessage()) {
            return
        }
        mViewModel.onOnOffButtonClicked(group, state)
    }

    /**
     * Lets the adapter ask the view model how many devices a group has.
     */
    override fun getDeviceCountOfGroup(groupName: String): Int {
        return mViewModel.getDeviceCount(groupName)
    }

    private fun logoutOperation() {
        // A cloud logout error is only logged, and the local cleanup below still runs.
        try {
            ThincloudSDK.logout()
        } catch (e: ThincloudException) {
            Timber.e(e.localizedMessage)
        }

        // The network is disconnected before it is closed. The local network files are then
        // deleted and the stored network version is set to 0.
        MeshEngineManager.shared.mEngine.disconnectNetwork()
        MeshEngineManager.shared.mEngine.closeNetwork()

        Utility.deleteNetworkFiles(this)
        Utility.setLocalNetworkVersion(this, 0)
        Utility.resetCompleteDatabase()


        // The user row is kept but its access token is blanked.
        userBean?.let {
            it.accessToken = ""
            AppDatabase.instance.userDao.updateUser(it)
        }

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        sharedPrefs.edit().apply {
            // Clears the stored user id. apply() writes it in the background, and a later
            // initIntent then finds no user for the old id.
            putString("user_id", "")
        }.apply()
    }

    private fun moveToLogin() {
        val intent = Intent(this, OnBoardingActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes this activity and the rest of the back stack, so back
        // cannot return to the home screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ifNoClicked", true)
        startActivity(intent)
        finish()
    }

    /**
     * Queues PUT_USER_FILE to upload the network. The spinner is turned on first and turned off in the
     * command's callback. Choosing Cancel only ends the spinner.
     */
    private fun syncNetworkLogic(yesClicked: Boolean) {
        if (yesClicked) {
            LogUtil.d("start to put file after user drag down")
            FileWrite.instance.save("start to put file after user drag down ")
            swipeContainer.isRefreshing = true
            // The callback switches the spinner off whatever result the command reports.
            NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE) { _, _ ->
                swipeContainer.isRefreshing = false
            }
        } else {
            swipeContainer.isRefreshing = false
        }
    }

    private fun showSyncNetworkDialog(callback: (Boolean) -> Unit) {

        // A plain platform dialog. Both buttons report the choice through the callback and then
        // dismiss it.
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.apply {
            setTitle(getString(R.string.label_sync_locale_network_to_cloud_title))

            setMessage(getString(R.string.label_sync_locale_network_to_cloud_message))

            setPositiveButton(getString(R.string.text_yes)) { dialog, i ->
                callback.invoke(true)
                dialog.dismiss()
            }

            setNegativeButton(getString(R.string.label_cancel)) { dialog, i ->
                callback.invoke(false)
                dialog.dismiss()
            }

        }

        val dialog = dialogBuilder.create()
        // Not cancelable, so back or an outside tap cannot close it without a choice and the
        // callback always runs.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Loaded once on first use. An infinite repeat in REVERSE mode makes the cloud icon fade in
     * and out continuously.
     */
    private val breathingAnim by lazy {
        val alphaAnim =
            AnimationUtils.loadAnimation(this, R.anim.breath_fading)
        alphaAnim.repeatCount = Animation.INFINITE
        alphaAnim.repeatMode = Animation.REVERSE
        alphaAnim
    }

}
