/*
 * Drives the startup sequence of a splash screen: after a circular reveal it checks Bluetooth,
 * runs a forced-update check, then goes through location permission, the device location setting
 * and a second permission check before asking WelcomeViewModel to check the network. Each step
 * reports its progress by passing an Init value to setInitialisationStatus, which writes that
 * value's string into the status text. The steps are chained through callbacks (onBleEnabled, the
 * update listener, onRequestPermissionsResult, onActivityResult), and request codes route each
 * callback back into the chain. The view model's mInitializeSuccess result ends the sequence by
 * opening HomeActivity, or by handing off to handleInitFailure.
 */
package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException

import com.renbevia.smartplus.ForceUpdateChecker
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.components.CircleI
import com.renbevia.smartplus.presentation.components.WarningDialog
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.PermissionManager
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import javax.inject.Inject

import kotlin.math.hypot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts as the listener for both the forced-update check and the information dialog, so both of
 * those flows report back into this activity.
 */
class WelcomeActivity : BaseActivity(R.layout.activity_welcome),
    ForceUpdateChecker.OnUpdateNeededListener,
    WarningDialog.WarningDialogDelegate {
    /**
     * Created lazily and scoped to this activity, so the flags set in initIntent and the LiveData
     * observed in initObserver belong to one shared instance.
     */
    val mViewModel: WelcomeViewModel by viewModels()
    /**
     * Holds the bounce that settles the first lamp from 100 back to 0, so the drop listener in
     * animationAll can start it once the drop lands.
     */
    private var mValueAnimatorFirstLamp: ValueAnimator? = null
    private var mValueAnimatorSecondLamp: ValueAnimator? = null

    /**
     * Distinguishes the two permission requests in onRequestPermissionsResult; the values must
     * differ from each other and from REQUEST_CODE_ENABLE_LOCATION_SERVICES.
     */
    protected val requestCodePermissionLocation = 101
    protected val requestCodePermissionStorage = 102

    /**
     * Injected before use; reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var mPermissionManager: PermissionManager

    /**
     * Both extras default to false, so a launch without extras is treated as an automatic,
     * unregistered start and keeps the progress UI hidden.
     */
    override fun initIntent() {
        mViewModel.registered = intent.getBooleanExtra("registered", false)
        mViewModel.manuallyLogin = intent.getBooleanExtra("isFirstTimeLogin", false)

        if (mViewModel.manuallyLogin) {
            findViewById<ProgressBar>(R.id.progressBar).show()

            findViewById<TextView>(R.id.tv_status_message).show()
        } else {
            findViewById<ProgressBar>(R.id.progressBar).gone()
            findViewById<TextView>(R.id.tv_status_message).gone()
        }

        //Reveal animation
        val circle = findViewById<View>(R.id.circle) as CircleI
        // The circle has zero size before layout, so the reveal waits for the first global layout
        // to learn its real width and height.
        val parentView = findViewById<RelativeLayout>(R.id.container)
        val observer = parentView.viewTreeObserver
        // Adding a listener to an observer that is no longer alive throws, hence the check.
        if (observer.isAlive) {
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    circularReveal(circle.width / 2, circle.height / 2, circle)
                    // The view is looked up again because the observer captured earlier may have
                    // been replaced; the listener is removed so the reveal plays once instead of
                    // on every layout pass.
                    val parentView = findViewById<RelativeLayout>(R.id.container)
                    parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
        setInitialisationStatus(Init.INITIALIZING)
        // Runs in lifecycleScope, so the Bluetooth check is cancelled if the activity is destroyed
        // during the 100 ms wait. When Bluetooth is off, only the status is shown, and the chain
        // resumes later through onBleEnabled.
        lifecycleScope.launch {
            delay(100)
            if (mBleWrapper.isBluetoothEnabled) {
                bluetoothEnableInitial()
            } else {
                setInitialisationStatus(Init.BLUETOOTH_DISABLED)
            }
        }
    }

    /**
     * Entry point of the chain once Bluetooth is on. The checker calls back either onUpdateNeeded
     * or onUpdateNotNeeded, and both lead to enableLocation.
     */
    fun bluetoothEnableInitial() {
        setInitialisationStatus(Init.BLUETOOTH_ENABLED)
        val checker = ForceUpdateChecker.with(this)
        checker.onUpdateNeeded(this).check()
    }

    /**
     * Tears down the session in order: cloud logout (a ThincloudException is only logged), mesh
     * disconnect and close, network files deleted, version reset to 0 and the database reset, then
     * the stored user's token is blanked.
     */
    fun logout() {
        try {
            ThincloudSDK.logout()
        } catch (ex: ThincloudException) {
            Timber.e(ex.localizedMessage)
        }
        MeshEngineManager.shared.mEngine.disconnectNetwork()
        MeshEngineManager.shared.mEngine.closeNetwork()
        Utility.deleteNetworkFiles(this)
        Utility.setLocalNetworkVersion(this, 0)
        Utility.resetCompleteDatabase()

        //Check and update rooms accessToken as blank
        val currentUserId =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .getString("user_id", "") ?: ""
        var userEntity: UserEntity? = null
        // Linear scan that stops at the first user whose id matches; if none match, no row is
        // updated. The !! throws if the database instance is null.
        for (userEntityTemp in AppDatabase.instance!!.userDao.users) {
            if (currentUserId == userEntityTemp.userId) {
                userEntity = userEntityTemp
                break
            }
        }
        if (userEntity != null) {
            userEntity.accessToken = ""
            AppDatabase.instance!!.userDao.updateUser(userEntity)
        }
        // Clearing user_id after the token update keeps the lookup above working with the old id.
        val prefs = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val editor = prefs.edit()
        editor.putString("user_id", "")
        editor.apply()
        val loginIntent = Intent(this@WelcomeActivity, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen cannot
        // return to any earlier screen.
        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(loginIntent)
        finish()
    }

    /**
     * Observers are registered before anything else, so view model results are not missed. On API
     * 23 and above, the battery-optimisation exemption screen is launched on every open of this
     * screen.
     */
    override fun initView(savedInstanceState: Bundle?) {
        initObserver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FileWrite.getInstance().save("open Background")
            LogUtil.e("open Background")

            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse(
                    "package:$packageName"
                )
            )
            startActivity(intent)
        } else {
            FileWrite.getInstance().save("close Background")
            LogUtil.e("close Background")
        }
        FileWrite.getInstance().save("Welcome Screen is opened")
    }

    private fun initObserver() {
        // Every status the view model posts goes through the same setInitialisationStatus used by
        // the activity's own steps.
        mViewModel.mInitializeText.observe(this, Observer(this::setInitialisationStatus))
        mViewModel.mSnackText.observe(this@WelcomeActivity, Observer { text ->
            Utility.snackBar(
                text, window.decorView.rootView
            )
        })
        // first is the success flag; the Int in second is not read here. A manual login shows the
        // information dialog first, and onOkClicked then opens home.
        mViewModel.mInitializeSuccess.observe(this) { result: Pair<Boolean, Int> ->
            LogUtil.d("[ACCESS TOKEN] WelcomeActivity received mInitializeSuccess " + result.first)
            if (result.first) {
                if (mViewModel.manuallyLogin) {
                    openInfoDialog()
                } else {
                    switchToHomeActivity()
                }
            } else {
                lifecycleScope.launch(Dispatchers.Main) {
                    handleInitFailure(this@WelcomeActivity)
                }
            }
        }
    }

    /**
     * Reading this property has a side effect: it sets the CHECKING_GPS status each time.
     * LOCATION_MODE defaults to OFF when missing, so a missing setting counts as disabled.
     */
    val isLocationEnabled: Boolean
        get() {
            setInitialisationStatus(Init.CHECKING_GPS)
            return Settings.Secure.getInt(
                contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF
        }

    /**
     * Below API 23, permissions are granted at install, so it goes straight to
     * checkStoragePermission. Otherwise the missing permission is requested with code 101, and the
     * answer continues in onRequestPermissionsResult.
     */
    private fun enableLocation() {
        lifecycleScope.launch {
            if (mPermissionManager.isMarshmallowAndAbove()) {
                setInitialisationStatus(Init.LOCATION_PERMISSION)
                if (mPermissionManager.hasLocationPermission(this@WelcomeActivity)) {
                    if (isLocationEnabled) {
                        checkStoragePermission()
                    } else {
                        // launchWhenResumed holds the snackbar and the settings launch until the
                        // activity is in the foreground. The 2 s delay lets the message be read
                        // before settings opens.
                        lifecycleScope.launchWhenResumed {
                            Utility.snackBar(
                                getString(R.string.location_required_ble),
                                findViewById(R.id.container)
                            )
                            delay(2000)
                            openLocationSettings()
                        }
                    }
                } else {
                    mPermissionManager.requestLocationPermission(
                        this@WelcomeActivity, requestCodePermissionLocation
                    )
                }
            } else {
                checkStoragePermission()
            }
        }
    }

    /**
     * This activity is the dialog's delegate, so its OK button arrives in onOkClicked.
     */
    fun openInfoDialog() {
        val dialog = WarningDialog.newInstance(
            getString(R.string.label_information), getString(R.string.msg_virtual_gateway)
        )
        dialog.setDialogDelegate(this@WelcomeActivity)
        dialog.show(
            supportFragmentManager, WarningDialog::class.java.simpleName
        )
    }

    /**
     * Checks location permission, not a storage permission. If it is missing, the request uses
     * requestCodePermissionStorage, so a grant goes straight to checkForNetwork.
     */
    fun checkStoragePermission() {
        if (mPermissionManager.hasLocationPermission(this)) {
            checkForNetwork()
        } else {
            mPermissionManager.requestLocationPermission(
                this@WelcomeActivity, requestCodePermissionStorage
            )
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE_ENABLE_LOCATION_SERVICES.
     */
    fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SERVICES)
    }

    /**
     * Logs the status under the view model's tag and shows the same string in the status text.
     */
    fun setInitialisationStatus(initEnum: Init) {
        LogUtil.e(getString(initEnum.status), mViewModel.tag)
        findViewById<TextView>(R.id.tv_status_message).text = resources.getString(initEnum.status)
    }

    /**
     * An automatic login calls checkNetWork without checking the internet. A manual login needs a
     * connection; without one, the helper is given the container to report on, and the screen
     * closes after 3 s.
     */
    private fun checkForNetwork() {
        lifecycleScope.launch {
            setInitialisationStatus(Init.CHECKING_INTERNET_CONNECTION)
            if (!mViewModel.manuallyLogin) {
                LogUtil.e("Automatic login (do not check the network)")
                FileWrite.getInstance().save("Automatic login (do not check the network)")
                mViewModel.checkNetWork()
            } else if (Utility.isConnectedToInternetElseShow(
                    this@WelcomeActivity, findViewById(R.id.container)
                )
            ) {
                setInitialisationStatus(Init.LOOKING_FOR_BLUETOOTH_CONNECTION)
                mViewModel.checkNetWork()
                FileWrite.getInstance().save("InitialiseNetworkCreation from checkForNetwork")
            } else {
                delay(3000)
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // An empty grantResults, as when the request is interrupted, counts as a denial, and the
        // screen then closes.
        if (requestCode == requestCodePermissionLocation) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setInitialisationStatus(Init.LOCATION_PERMISSION_GRANTED)

                // Granting permission does not turn location on, so the location setting is
                // checked before continuing.
                if (!isLocationEnabled) {
                    lifecycleScope.launchWhenResumed {
                        Utility.snackBar(
                            getString(R.string.location_required_ble),
                            findViewById(R.id.container)
                        )
                        delay(2000)
                        openLocationSettings()
                    }
                } else {
                    checkStoragePermission()
                }
            } else {
                Utility.snackBar(
                    getString(R.string.location_permission_required),
                    findViewById(R.id.container)
                )
                finish()
            }
        } else if (requestCode == requestCodePermissionStorage) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkForNetwork()
            } else {
                Utility.snackBar(
                    getString(R.string.storage_permission_required),
                    findViewById(R.id.container)
                )
                finish()
            }
        }
    }

    /**
     * resultCode is not used, because the settings screen does not report whether location was
     * turned on. The setting is re-read through isLocationEnabled instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION_SERVICES) {
            if (isLocationEnabled) {
                setInitialisationStatus(Init.GPS_ENABLE)
                checkStoragePermission()
            } else {
                lifecycleScope.launch {
                    Utility.snackBar(
                        getString(R.string.location_required_ble),
                        findViewById(R.id.container)
                    )
                    finish()
                }
            }
        }
    }

    /**
     * cx and cy are the centre of the view. For a 200×100 view, cx=100 and cy=50, so the radius is
     * hypot(100, 50) ≈ 111.8, exactly reaching the corners and uncovering the whole view.
     */
    private fun circularReveal(cx: Int, cy: Int, view: View) {
        // get the final radius for the clipping circle
        val finalRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
        // create the animator for this view (the start radius is zero)
        val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius)
        anim.duration = 400
        anim.interpolator = AccelerateInterpolator()
        // make the view visible and start the animation
        view.visibility = View.VISIBLE
        anim.start()
    }

    /**
     * Two lamp images drop from -300 to 100 over 300 ms. The second lamp starts at once and the
     * first after 150 ms. When a drop reaches its end value of 100, its bounce animator takes the
     * lamp from 100 back to 0.
     */
    private fun animationAll() {
        mValueAnimatorSecondLamp = ValueAnimator.ofFloat(100f, 0f)
        mValueAnimatorSecondLamp!!.interpolator = AccelerateDecelerateInterpolator()
        mValueAnimatorSecondLamp!!.duration = 300
        mValueAnimatorSecondLamp!!.addUpdateListener { valueAnimator: ValueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float
            val img = findViewById<ImageView>(R.id.img_two)
            img.translationY = animatedValue
        }
        mValueAnimatorFirstLamp = ValueAnimator.ofFloat(100f, 0f)
        mValueAnimatorFirstLamp!!.interpolator = AccelerateDecelerateInterpolator()
        mValueAnimatorFirstLamp!!.duration = 300
        mValueAnimatorFirstLamp!!.addUpdateListener { valueAnimator: ValueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float
            val img = findViewById<ImageView>(R.id.img_one)
            img.translationY = animatedValue
        }

        val firstLampDrop = ValueAnimator.ofFloat(-300f, 100f)
        firstLampDrop.interpolator = AccelerateDecelerateInterpolator()
        firstLampDrop.duration = 300
        firstLampDrop.startDelay = 150
        firstLampDrop.addUpdateListener { valueAnimator: ValueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float
            val img = findViewById<ImageView>(R.id.img_one)
            // Called on every frame, so the first lamp becomes visible only once its delayed drop
            // begins.
            img.show()
            val img1 = findViewById<ImageView>(R.id.img_one)
            img1.translationY = animatedValue
            if (animatedValue == 100f) {
                mValueAnimatorFirstLamp?.start()
            }
        }
        val secondLampDrop = ValueAnimator.ofFloat(-300f, 100f)
        secondLampDrop.interpolator = AccelerateDecelerateInterpolator()
        secondLampDrop.duration = 300
        secondLampDrop.addUpdateListener { valueAnimator: ValueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Float

            if (animatedValue == 100f) {
                mValueAnimatorSecondLamp?.start()
            }
            val img = findViewById<ImageView>(R.id.img_two)
            img.translationY = animatedValue
        }
        secondLampDrop.start()
        firstLampDrop.start()
    }

    /**
     * The dialog is built only once and reused, and it cannot be cancelled, so the user must
     * choose. Update opens updateUrl and finishAffinity closes this task's activities; Skip
     * continues to enableLocation.
     */
    override fun onUpdateNeeded(updateUrl: String, updatedRequired: Boolean?, updateMsg: String?) {
        // Create the builder if it's not already initialized
        if (mAlertDialog == null) {
            mAlertDialog = AlertDialog.Builder(this).setMessage(updateMsg)
                .setPositiveButton(getString(R.string.label_update)) { dialogInterface: DialogInterface?, which: Int ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finishAffinity()
                }.setNegativeButton(getString(R.string.label_skip)) { dialog: DialogInterface?, which: Int ->
                    dialog?.dismiss()
                    enableLocation()
                }.create()
            mAlertDialog?.setCancelable(false)
        }

        // Finally show the dialog if it's not already visible
        if (!isFinishing && mAlertDialog != null && !mAlertDialog!!.isShowing) {
            mAlertDialog?.show()
        }
    }

    override fun onUpdateNotNeeded() {
        enableLocation()
    }

    override fun onOkClicked() {
        switchToHomeActivity()
    }

    fun switchToHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("isConnect", 0)
        startActivity(intent)
        finish()
    }

    override fun onBleEnabled() {
        super.onBleEnabled()
        bluetoothEnableInitial()
    }

    /**
     * Each constant carries the string resource shown for that step. CREATING_NETWORK and
     * BLUETOOTH_CONNECTION_CREATED use the same string, so they look identical on screen.
     */
    enum class Init(val status: Int) {
        INITIALIZING(R.string.label_initializing), BLUETOOTH_ENABLED(R.string.text_bluetooth_enabled), BLUETOOTH_DISABLED(
            R.string.text_bluetooth_disabled
        ),
        LOCATION_PERMISSION(R.string.location_permission), CHECKING_GPS(R.string.text_checking_gps), GPS_ENABLE(
            R.string.gps_enabled
        ),
        LOCATION_PERMISSION_GRANTED(R.string.location_permission_granted), CHECKING_INTERNET_CONNECTION(
            R.string.ini_msg_checking_internet
        ), LOOKING_FOR_BLUETOOTH_CONNECTION(R.string.ini_msg_fetching_network), CHECKING_FOR_NETWORK(
            R.string.ini_msg_checking_network
        ),
        NETWORK_NOT_PRESENT(R.string.ini_msg_network_not_present), NETWORK_PRESENT(R.string.ini_msg_network_present), NETWORK_CONNECTED(
            R.string.ini_msg_connected_to_network
        ),
        NETWORK_DISCONNECTED(R.string.ini_msg_connected_fail), CREATING_NETWORK(R.string.ini_msg_creating_network), BLUETOOTH_CONNECTION_CREATED(
            R.string.ini_msg_creating_network
        );
    }

    companion object {
        /**
         * Matched in onActivityResult for the location settings screen; the value differs from
         * both permission request codes.
         */
        private const val REQUEST_CODE_ENABLE_LOCATION_SERVICES = 250
    }
}
