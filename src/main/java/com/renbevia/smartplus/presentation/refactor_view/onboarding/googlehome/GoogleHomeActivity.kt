/*
 * Shows the Bluetooth devices a scan finds and runs a firmware download and over-the-air update on
 * a tapped device, then points the user to the Google Home or Alexa app. A row tap stores the
 * chosen device in the activity's fields. The firmware URL then comes either from the view model's
 * cached list or from a server request answered through the mDevicesData observer. A finished
 * download, reported through sendProgressUpdate, starts the update in MeshEngineBLEManager, whose
 * callbacks drive the row's progress and the end-of-update handling. The global
 * Constants.isWorkingWithDevice flag marks an update in progress and makes back navigation ask for
 * confirmation, and mOTACompleted keeps each attempt's end handling to a single run.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BLEOTAStatus
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BleScanStatus
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog.GenericWarningFragmentDialogDelegate
import com.renbevia.smartplus.presentation.components.HTMLWebClientForApp
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceViewModel
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeAdapters.GoogleHomeClickDelegate
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeAdapters.GoogleHomeHolder
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ota.fundation.StatusCode

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_google_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts as its own click, refresh, adapter and warning-dialog delegate, so the adapter built in
 * setUpRecyclerView receives this activity for row events.
 */
class GoogleHomeActivity :
    BaseActivity(R.layout.activity_google_home),
    View.OnClickListener,
    GoogleHomeClickDelegate,
    ICallBackFroGoogleHome,
    SwipeRefreshLayout.OnRefreshListener,
    GenericWarningFragmentDialogDelegate {

    /**
     * Read and cleared only by stopBLEScan, which returns whether it was set.
     */
    private var isScanningRelRun: Boolean = false
    /**
     * The device being updated; it is passed to startUnprovisionedOTAUpgrade once the download
     * finishes and cleared by resetUI.
     */
    private var mSelectedDevice: LEDBleDevice? = null
    /**
     * Taken from the "amazon_alexa" intent extra; it picks the heading texts, the URL request, the
     * firmware folder name and which external app is opened.
     */
    private var isAlexa = false
    /**
     * Built from the device's uuid bytes with a name-based UUID; here it is only written to logs.
     */
    var mDeviceUuid: String? = null
    /**
     * The adapter uses this name to find the row whose progress it shows; an empty string means no
     * device is being updated.
     */
    var mDeviceName = ""
    /**
     * False while an attempt runs; the success, delayed-error and link-failure callbacks each
     * check it, so only the first of them clears the attempt.
     */
    var mOTACompleted = false
    private lateinit var mBLEViewModel: MeshEngineBLEManager
    /**
     * Expected version bytes handed to the update; null means no version comparison, logged as "No
     * comparison".
     */
    private var versionCode: ByteArray? = null
    /**
     * True on the check-for-update path, where the URL observer reads the device version before
     * downloading; false on the plain update path.
     */
    private var isUpdate = false
    /** Timeouts of the firmware list request in a row; the third ends the attempt with its error. */
    private var otaUrlTimeouts = 0

    val mViewModel: AddDeviceViewModel by viewModels()
    private lateinit var mGoogleHomeAdapter: GoogleHomeAdapters

    /**
     * Must run before initView, because setUpRecyclerView and setUpGoogleText read isAlexa.
     */
    override fun initIntent() {
        isAlexa = intent.getBooleanExtra("amazon_alexa", false)
    }

    /**
     * Order matters: the adapter is created in initView(), and initMembers() starts the first
     * scan, whose results and list clearing use that adapter.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("GoogleHomeActivity or AlexaActivity initView isAlexa[$isAlexa]")
        initObserver()
        initView()
        initMembers()
        initListener()
        removeGoogleHomeForEU()
        setUpGoogleText()
        Constants.isWorkingWithDevice = false
        removeNetworkIndicator()
    }

    private fun initObserver() {
        mBLEViewModel = MeshEngineBLEManager.shared
        // Registers three callbacks: scan results, update status with progress and error, and a
        // link failure with no arguments.
        mBLEViewModel.observeBLEManagerChanged(
            this,
            { bleScanStatus, leDevice ->
                if (bleScanStatus == BleScanStatus.IN_SUCCESS) {
                    // A successful scan with a device appends a row and stops the pull-to-refresh
                    // spinner; any other scan status only shows a retry message.
                    leDevice?.let {
                        LogUtil.e("Telink添加设备$it")
                        mGoogleHomeAdapter.addDevice(it)
                        val swipeRefreshLayout =
                            findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                        swipeRefreshLayout.isRefreshing = false
                    }
                } else {
                    val message = getString(R.string.try_after_some_time)
                    Utility.snackBar(message, findViewById(R.id.container))
                }
            },
            { otaStatus, progress, error ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // Runs on the main coroutine dispatcher so adapter and view changes happen on
                    // the UI thread whatever thread the manager calls back on.
                    when (otaStatus) {
                        BLEOTAStatus.IN_PROGRESS -> {
                            // The adapter triple is (device name, phase, percent), where phase 0
                            // is idle, 1 is download and 2 is the update write.
                            mGoogleHomeAdapter.setMUpdateDevice(
                                Triple(mDeviceName, 2, progress)
                            )
                            mGoogleHomeAdapter.upgradeItem(mDeviceName)
                        }

                        BLEOTAStatus.IN_SUCCESS -> {
                            LogUtil.e("$mDeviceName upgrade on end isSuccess")
                            FileWrite.instance.save(
                                "ota deviceName[$mDeviceName] Success",
                                FileWrite.Level.ERROR
                            )
                            // On the first success the code shows the dialog, sets the row to 100
                            // %, adds the name to the adapter's upgraded list, clears the
                            // selection and restarts the scan; later success callbacks for the
                            // same attempt do nothing.
                            if (!mOTACompleted) {
                                upgradeSuccessfully(mDeviceName)
                                LogUtil.d("dev_check add_name ota successfully -> $mDeviceUuid")
                                mGoogleHomeAdapter.setMUpdateDevice(
                                    Triple(mDeviceName, 2, 100)
                                )
                                mGoogleHomeAdapter.upgradeItem(mDeviceName)
                                mOTACompleted = true
                                mGoogleHomeAdapter.addUpDevice(mDeviceName)
                                upgradeCancel()
                                refreshList()
                            } else {
                                return@launch
                            }
                        }

                        BLEOTAStatus.IN_ERROR -> {
                            LogUtil.e("$mDeviceName upgrade on end error")
                            // Error handling waits 3000 ms, and if anything marks the attempt
                            // completed in that time the delayed block does nothing; a
                            // FAIL_GET_VERSION_NEW code is reported as already up to date, and any
                            // other error code gets the generic update message.
                            val handler = Handler()
                            handler.postDelayed({
                                FileWrite.instance.save(
                                    "ota deviceName[$mDeviceName] error ->" + error.desc,
                                    FileWrite.Level.ERROR
                                )
                                if (!mOTACompleted) {
                                    mOTACompleted = true
                                    upgradeCancel()
                                    Timber.d("Device is Disconnected")
                                    if (error.code == StatusCode.FAIL_GET_VERSION_NEW.code) {
                                        LogUtil.d("dev_check add_name version is up to date -> $mDeviceUuid")
                                        val message =
                                            getString(R.string.device_on_latest_firmware)
                                        Utility.snackBar(
                                            message,
                                            findViewById(R.id.container)
                                        )
                                    } else {
                                        val message =
                                            getString(R.string.auto_ota_update)
                                        Utility.snackBar(
                                            message,
                                            findViewById(R.id.container)
                                        )
                                    }
                                } else {
                                    return@postDelayed
                                }
                            }, 3000)
                        }

                        else -> {
                        }
                    }
                }
            },
            {
                // The link failure clears the attempt only if it is still open, but the popup is
                // shown in either case.
                LogUtil.e("$mDeviceName upgrade on error because gatt status code = 1")
                if (!mOTACompleted) {
                    Constants.isWorkingWithDevice = false
                    mOTACompleted = true
                    upgradeCancel()
                }
                showPop()
            }
        )

        // The value is (success, (state, server response, BluetoothDevice), error text); on
        // success the URL is taken from the response using the device name.
        mViewModel.mDevicesData.observe(this) {
            val isSuccess = it.first
            if (isSuccess) {
                // A success breaks a run of timeouts, so the next timeout starts counting from
                // zero.
                otaUrlTimeouts = 0
                val serverResult: String = it.second.second
                // A missing device yields an empty name for the lookup.
                val otaFirmwarePath =
                    Utility.getFirmwareUrlFromResponse(serverResult, it.second.third?.name ?: "")
                Timber.d("otaFirmwarePath: $otaFirmwarePath")
                if (otaFirmwarePath.isNotEmpty()) {
                    // Any non-empty URL is stored in default preferences, whether or not a
                    // download follows.
                    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                    preferences.edit().putString(
                        "KEY_LATEST_FIRMWARE_PATH",
                        otaFirmwarePath
                    ).apply()
                }
                // A download starts only for the DOWNLOAD_FIRMWARE state with a URL; an empty URL
                // or any other state resets the screen and reports that no firmware is available.
                if (otaFirmwarePath.isNotEmpty() && it.second.first == "DOWNLOAD_FIRMWARE") {
                    // On the check-for-update path the stored version for the device name becomes
                    // the expected version bytes; otherwise the update runs without comparison.
                    if (isUpdate) {
                        val version = mViewModel.getDeviceVersion(it.second.third?.name!!)
                        versionCode = version!!.toByteArray()
                        LogUtil.e("比对版本号->$version")
                    } else {
                        LogUtil.e("不比对版本号")
                        versionCode = null
                    }
                    // Only the folder name passed to the download differs between the two
                    // variants.
                    if (isAlexa) {
                        mViewModel.downloadFirmwareFile(
                            it.second.third!!,
                            otaFirmwarePath,
                            "Mesh_Firmware"
                        )
                    } else {
                        mViewModel.downloadFirmwareFile(
                            it.second.third!!,
                            otaFirmwarePath,
                            "Google_Firmware"
                        )
                    }
                } else {
                    resetUI()
                    val message = getString(R.string.fw_for_device_not_available_on_cloud)
                    Utility.snackBar(message, findViewById(R.id.container))
                }
            } else {
                LogUtil.e(it.third)
                // A timeout re-requests the URL for the same device, twice at most; then, like any
                // other error, the screen is reset and the error shown.
                if (it.third.contains("timeout") && ++otaUrlTimeouts < 3) {
                    // Worked count: the first and second timeouts raise the counter to 1 and 2,
                    // both below 3, so the URL is requested again for the same device.
                    getOtaUrl("DOWNLOAD_FIRMWARE", it.second.third!!)
                } else {
                    // Reached on the third timeout in a row (counter 3) or on any other error; the
                    // counter goes back to 0 for the next attempt.
                    otaUrlTimeouts = 0
                    resetUI()
                    Utility.snackBar(it.third, findViewById(R.id.container))
                }
            }
        }

        // The value is (percent, stage, file path); progress is shown as phase 1 on the selected
        // row.
        mViewModel.sendProgressUpdate.observe(this) {
            // Second value: 1 = download progress, 2 = download finished, 3 = download failed
            when (it.second) {
                1 -> {
                    mGoogleHomeAdapter.setMUpdateDevice(
                        Triple(mDeviceName, 1, it.first)
                    )
                    mGoogleHomeAdapter.upgradeItem(mDeviceName)
                }

                2 -> {
                    // When the download finishes, the file path is checked before the update
                    // starts, so a missing file cancels the attempt instead of being sent to the
                    // device.
                    val file = File(it.third)
                    if (file.exists()) {
                        FileWrite.instance.save(
                            "startOTAUpgrade deviceName[$mDeviceName] version->${
                                if (versionCode ==
                                    null
                                ) { "No comparison" } else { String(versionCode!!) }
                            }",
                            FileWrite.Level.INFO
                        )
                        mGoogleHomeAdapter.setMUpdateDevice(
                            Triple(mDeviceName, 1, 100)
                        )
                        mGoogleHomeAdapter.upgradeItem(mDeviceName)
                        // From here on, progress and the result arrive through the update callback
                        // registered in initObserver.
                        mBLEViewModel.startUnprovisionedOTAUpgrade(
                            it.third,
                            mSelectedDevice!!,
                            versionCode
                        )
                    } else {
                        // Clears the selection and the working flag and re-enables
                        // pull-to-refresh, so the user can pick a device again.
                        upgradeCancel()
                        Timber.d("FIle Not Found")
                        Utility.snackBar(
                            "Download Fail, Please try again",
                            findViewById(R.id.container)
                        )
                    }
                }

                3 -> {
                    upgradeCancel()
                    Utility.snackBar(
                        "Download Fail, Please try again",
                        findViewById(R.id.container)
                    )
                }
            }
        }
    }

    override fun onBackPressed() {
        // While an update is in progress, back asks for confirmation; otherwise the list is
        // cleared and the screen closes.
        if (Constants.isWorkingWithDevice)
            showCancelOtaDialog()
        else {
            mGoogleHomeAdapter.clearDeviceList()
            Constants.isWorkingWithDevice = false // Reset the working flag to false on back pressed.
            super.onBackPressed()
        }
    }

    /**
     * Yes clears the flag and the list and finishes, and onDestroy then stops the update and the
     * download; No leaves the update running.
     */
    private fun showCancelOtaDialog() {
        val title = getString(R.string.title_cancel_firmware_update)
        val message = getString(R.string.msg_cancel_firmware_update)
        val dialog = ConfirmationDialog.newInstance(
            title,
            message,
            null,
            null,
            false
        )
        dialog.setDialogDelegate(object : ConfirmationDialog.ConfirmationDialogDelegate {
            override fun onYesClicked() {
                Constants.isWorkingWithDevice = false
                mGoogleHomeAdapter.clearDeviceList()
                finish()
            }

            override fun onNoClicked() {
            }
        })
        dialog.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    /**
     * launchWhenResumed holds the popup until the activity is resumed, so a failure in the
     * background is shown on return.
     */
    private fun showPop() {
        lifecycleScope.launchWhenResumed {
            launch { showPopBlock(this@GoogleHomeActivity) }
        }
    }

    /**
     * The warning dialog's three buttons each only dismiss it.
     */
    override fun onPositiveButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    override fun onNegativeButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    override fun onNeutralButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    /**
     * Posted to the main dispatcher; unlike resetUI it leaves mSelectedDevice and mOTACompleted as
     * they are, and it redraws every row with the idle triple.
     */
    fun upgradeCancel() {
        lifecycleScope.launch(Dispatchers.Main) {
            swipeContainer.isEnabled = true
            Constants.isWorkingWithDevice = false
            mDeviceUuid = null
            mDeviceName = ""
            mGoogleHomeAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mGoogleHomeAdapter.notifyDataSetChanged()
        }
    }

    // region ###--------------------[FILL DATA] ---------------------------------------- ###

    private fun removeNetworkIndicator() {
        // Hides the proxy connection indicator, which this screen does not use.
        relative_proxy_indicator.gone()
    }

    private fun removeGoogleHomeForEU() {
        // Flavors whose name contains "eu" hide the button and hint for opening the external app.
        if (BuildConfig.FLAVOR.contains("eu")) {
            button_google_home.gone()
            txt_to_open_google_home.gone()
        }
    }

    private fun setUpGoogleText() {
        // Flavors containing "eu" show only the HTML help in the web view; the other flavors set
        // the label texts, and for Google they render the note HTML with inline images resolved by
        // ImageGetter.
        if (BuildConfig.FLAVOR.contains("eu")) {
            if (isAlexa)
                setUpWebForEU(R.string.label_alexa_html_data)
            else
                setUpWebForEU(R.string.label_google_html_data)
        } else {
            if (isAlexa) {
                txt_to_open_google_home.text =
                    resources.getString(R.string.label_to_open_amazon_alexa_app)
                tvHeading.text =
                    resources.getString(R.string.label_ready_for_alexa)
                setUpWebForEU(R.string.label_alexa_html_data)
            } else {
                txt_to_open_google_home.text =
                    resources.getString(R.string.label_open_google_home_app)
                tvHeading.text =
                    resources.getString(R.string.label_ready_for_google)

                val noteText = resources.getString(R.string.label_ready_for_google_home_note)
                // The overload that takes flags exists from API 24; older versions use the
                // two-getter form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvHeadingNote.text =
                        Html.fromHtml(
                            noteText,
                            Html.FROM_HTML_MODE_LEGACY,
                            ImageGetter(),
                            null
                        )
                } else {
                    tvHeadingNote.text = Html.fromHtml(noteText, ImageGetter(), null)
                }
            }
        }
    }

    /**
     * Loads the HTML from a string resource with an empty base URL; link handling goes to
     * HTMLWebClientForApp with the "google_here" tag.
     */
    private fun setUpWebForEU(htmlStringId: Int) {
        webView_google.show()
        webView_google.loadDataWithBaseURL(
            "",
            getString(htmlStringId),
            "text/html",
            "UTF-8",
            ""
        )
        webView_google.webViewClient =
            HTMLWebClientForApp(this, "google_here")
    }

    /**
     * The spinner is turned on here because the first scan starts right after, in initMembers.
     */
    fun initView() {
        setSupportActionBar(toolbar)
        swipeContainer.setColorSchemeResources(R.color.colorPrimary)
        swipeContainer.isRefreshing = true

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        if (BuildConfig.FLAVOR.contains("eu")) {
            imgLogoEu.show()
        }
        setUpRecyclerView()
    }

    /**
     * With the item animator removed, the frequent per-row progress refreshes are redrawn without
     * change animations.
     */
    private fun setUpRecyclerView() {
        recyclerViewGoogleHome.layoutManager = LinearLayoutManager(this)
        mGoogleHomeAdapter = GoogleHomeAdapters(
            this,
            isAlexa,
            this
        )
        recyclerViewGoogleHome.adapter = mGoogleHomeAdapter
        recyclerViewGoogleHome.itemAnimator = null

        FileWrite.instance.save("$isAlexa Mesh screen : Recycler view is setup")
    }

    /**
     * Starts the first scan through the same path as a pull-to-refresh.
     */
    fun initMembers() {
        onRefresh()
    }

    /**
     * The request result arrives asynchronously in the mDevicesData observer; Alexa and Google use
     * separate view model requests.
     */
    private fun getOtaUrl(stateDownloadFirmware: String, device: BluetoothDevice) {
        if (isAlexa) {
            mViewModel.getOtaFileUrlForAmazon(stateDownloadFirmware, device)
        } else {
            mViewModel.getOtaFileUrlForGoogle(stateDownloadFirmware, device)
        }
    }

    fun initListener() {
        // Pull-to-refresh and the three clickable views all report to this activity.
        swipeContainer.setOnRefreshListener(this)

        imgViewGoogleHome.setOnClickListener(this)
        buttonHelp.setOnClickListener(this)
        button_google_home.setOnClickListener(this)
    }

    private fun startBLEScan() {
        onRefresh()
    }

    // endregion

    // region ###--------------------[Menu Options] ---------------------------------------- ###

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow follows the same confirmation rule as the back button.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // endregion

    // region ###--------------------[OnClick] ---------------------------------------- ###

    override fun onClick(v: View?) {
        // Help opens a browser page; the button and the image both open the external app.
        when (v?.id) {
            R.id.buttonHelp -> loadUrl()
            R.id.button_google_home, R.id.imgViewGoogleHome -> openGoogleHomeApplication()
        }
    }

    // endregion

    private fun loadUrl() {
        // The help page depends on the flavor, and for "eu" flavors also on the device language,
        // with German getting its own page.
        val url = if (BuildConfig.FLAVOR.contains("eu")) {
            when (Locale.getDefault().language) {
                "de" -> "https://de.smartlight.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte/index.jsp"
                else -> "https://www.smartlight.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
            }
        } else {
            "https://consumer.smartlight-us.example/our-products/smart/getting-started/p001-microsite-content-page-32.jsp"
        }
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
    }

    private fun openGoogleHomeApplication() {
        // The Alexa app package or the Google Home app package is checked, depending on the
        // variant.
        val packageName = if (isAlexa) {
            "com.amazon.dee.app"
        } else {
            /* Google Home > "com.google.android.apps.chromecast.app" */
            "com.google.android.apps.chromecast.app"
        }
        val deviceError = if (isAlexa) {
            "There is no ALEXA Application in mobile"
        } else {
            "There is no Google Home Application in mobile"
        }
        // If the app is installed, Alexa is reached through a web link intent and Google Home
        // through its launch intent; if it is missing, non-eu flavors open the store, first by the
        // market scheme and then by the web page when no store app handles it, while "eu" flavors
        // only show a toast.
        if (isAppInstalled(this, packageName)) {
            if (isAlexa) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://alexa.amazon.com/?fragment=smart-home")
                startActivity(intent) /* Open Alexa Link */
            } else {
                startActivity(packageManager.getLaunchIntentForPackage(packageName)) /* Google Home found */
            }
        } else {
            if (!BuildConfig.FLAVOR.contains("eu")) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
            } else {
                Toast.makeText(this, deviceError, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Cancels the download job, stops any update, unregisters from the BLE manager and destroys
     * the web view before the base class teardown.
     */
    override fun onDestroy() {
        mViewModel.downloadJob?.cancel()
        mBLEViewModel.stopUnProvisionedOTAUpgrade()
        mBLEViewModel.removeObserver(this)
        webView_google.destroy()
        super.onDestroy()
    }

    /**
     * The package is treated as installed when the package manager finds it, and
     * NameNotFoundException counts as absent.
     */
    private fun isAppInstalled(activity: Activity, packageName: String): Boolean {
        val pm = activity.packageManager
        return try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Both are required by the click delegate; this screen does nothing on either event.
     */
    override fun downloadFirmwareFile(
        device: BluetoothDevice,
        holder: GoogleHomeHolder,
        node: String
    ) {
    }

    override fun onNodeClick(node: String, position: Int) {
    }

    /**
     * Plain update: it stops scanning, records the device, marks the row idle and the flag busy,
     * then fetches or looks up the URL without version comparison.
     */
    override fun onUpdateClick(device: LEDBleDevice, holder: GoogleHomeHolder) {
        if (Utility.isConnectedToInternet(this)) {
            MeshService.getInstance().idle(true)
            stopBLEScan()
            // If the device has no uuid bytes, mDeviceUuid keeps its earlier value.
            device.uuidByte?.let {
                mDeviceUuid = UUID.nameUUIDFromBytes(it).toString()
            }
            mDeviceName = device.deviceName
            versionCode = null
            swipeContainer.isEnabled = false
            mOTACompleted = false
            mSelectedDevice = device
            mGoogleHomeAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mGoogleHomeAdapter.upgradeItem(mDeviceName)
            Constants.isWorkingWithDevice = true
            // If mFirmwareList is empty, the URL is fetched from the server and the download starts
            // from the mDevicesData observer. Otherwise the locally held URL is used directly.
            if (mViewModel.mFirmwareList.isEmpty()) {
                isUpdate = false
                getOtaUrl("DOWNLOAD_FIRMWARE", device.device)
            } else {
                isUpdate = false
                // The URL is looked up by device name in the cached list, and an empty result
                // means no firmware for this device.
                val firmwareUrl = mViewModel.getDeviceSpecificURL(device.deviceName)
                if (firmwareUrl.isNotEmpty()) {
                    LogUtil.e("可以升级, firmwareUrl->" + firmwareUrl)
                    if (isAlexa) {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            firmwareUrl,
                            "Google_Firmware"
                        )
                    } else {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            firmwareUrl,
                            "Apple_Firmware"
                        )
                    }
                } else {
                    LogUtil.e("不可以升级, firmwareUrl->" + firmwareUrl)
                    resetUI()
                    val message = getString(R.string.fw_for_device_not_available_on_cloud)
                    Utility.snackBar(message, findViewById(R.id.container))
                }
            }
        } else {
            val message = getString(R.string.NO_INTERNET)
            Utility.snackBar(message, findViewById(R.id.container))
        }
    }

    /**
     * The spinner is hidden unless the caller passes false; the result tells whether
     * isScanningRelRun was set.
     */
    private fun stopBLEScan(isNeedHideRelScanning: Boolean = true): Boolean {
        if (isNeedHideRelScanning)
            swipeContainer.isRefreshing = false
        mBLEViewModel.stopBLEScan(false)
        return if (isScanningRelRun) {
            isScanningRelRun = false
            true
        } else {
            false
        }
    }

    /**
     * Called after a successful update, so the updated device is found again by a fresh scan.
     */
    fun refreshList() {
        Constants.isWorkingWithDevice = false
        mGoogleHomeAdapter.clearDeviceList()
        startBLEScan()
    }

    /**
     * Same flow as onUpdateClick, but with isUpdate true: on the cached path the expected version
     * is read now, and on the fetched path it is read later in the mDevicesData observer.
     */
    override fun onCheckForUpdateDevice(device: LEDBleDevice, holder: GoogleHomeHolder) {
        if (Utility.isConnectedToInternet(this)) {
            MeshService.getInstance().idle(true)
            stopBLEScan()
            device.uuidByte?.let {
                mDeviceUuid = UUID.nameUUIDFromBytes(it).toString()
            }
            mDeviceName = device.deviceName
            swipeContainer.isEnabled = false
            mOTACompleted = false
            mSelectedDevice = device
            mGoogleHomeAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mGoogleHomeAdapter.upgradeItem(mDeviceName)
            Constants.isWorkingWithDevice = true
            if (mViewModel.mFirmwareList.isEmpty()) {
                isUpdate = true
                getOtaUrl("DOWNLOAD_FIRMWARE", device.device)
            } else {
                isUpdate = true
                val firmwareUrl = mViewModel.getDeviceSpecificURL(device.deviceName)
                val version = mViewModel.getDeviceVersion(device.deviceName)
                if (firmwareUrl.isNotEmpty()) {
                    versionCode = version!!.toByteArray()
                    LogUtil.e("可以升级, firmwareUrl->" + firmwareUrl)
                    if (isAlexa) {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            firmwareUrl,
                            "Google_Firmware"
                        )
                    } else {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            firmwareUrl,
                            "Apple_Firmware"
                        )
                    }
                } else {
                    resetUI()
                    LogUtil.e("不可以升级, firmwareUrl->" + firmwareUrl)
                    val message = getString(R.string.fw_for_device_not_available_on_cloud)
                    Utility.snackBar(message, findViewById(R.id.container))
                }
            }
        } else {
            val message = getString(R.string.NO_INTERNET)
            Utility.snackBar(message, findViewById(R.id.container))
        }
    }

    /**
     * Runs synchronously and, unlike upgradeCancel, sets mOTACompleted to true so late update
     * callbacks are ignored, and it clears the selected device.
     */
    private fun resetUI() {
        Constants.isWorkingWithDevice = false
        mOTACompleted = true
        swipeContainer.isEnabled = true
        mSelectedDevice = null
        mDeviceUuid = null
        mDeviceName = ""
        mGoogleHomeAdapter.setMUpdateDevice(Triple("", 0, 0))
        mGoogleHomeAdapter.notifyDataSetChanged()
    }

    override fun googleHomeOpen() {
        openGoogleHomeApplication()
    }

    /**
     * The flag is cleared at once, and again inside upgradeCancel when the posted block runs.
     */
    override fun cancelOTA(isEnablePressed: Boolean) {
        runOnUiThread { upgradeCancel() }
        Constants.isWorkingWithDevice = false
    }

    /**
     * Empties the list and starts a scan; each found device returns through the scan callback,
     * which also stops the spinner.
     */
    override fun onRefresh() {
        LogUtil.d("on refreshing........")
        Constants.isWorkingWithDevice = false
        mGoogleHomeAdapter.clearDeviceList()
        mBLEViewModel.startBLEScan()
    }

    /**
     * The dialog height is 14 % of the screen height, for example 2000 px gives 280 px; it cannot
     * be cancelled and is dismissed after 3000 ms unless the lifecycle scope is cancelled first.
     */
    fun upgradeSuccessfully(deviceName: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            val txtView = TextView(this@GoogleHomeActivity)
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            txtView.text =
                "$deviceName\n${getString(R.string.label_device_upgrade_success)}"
            txtView.gravity = Gravity.CENTER
            txtView.height = (size.y * 0.14).roundToInt()
            txtView.setTextColor(ContextCompat.getColor(this@GoogleHomeActivity, R.color.black))
            txtView.textSize = 16F
            val alertDialog = AlertDialog.Builder(this@GoogleHomeActivity).apply {
                setView(txtView)
                setCancelable(false)
            }.create()
            alertDialog.show()
            delay(3000)
            alertDialog.dismiss()
        }
    }

    // region ###--------------------[Image Getter] -------------------------------------- ###

    private inner class ImageGetter : Html.ImageGetter {
        /**
         * Only the "ic_done.png" source maps to a drawable, sized to its intrinsic bounds; every
         * other source yields null.
         */
        override fun getDrawable(source: String): Drawable? {
            if (source == "ic_done.png") {
                resources.getDrawable(R.drawable.ic_done, null).let {
                    it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                    return it
                }
            }
            return null
        }
    }
    // endregion
}
