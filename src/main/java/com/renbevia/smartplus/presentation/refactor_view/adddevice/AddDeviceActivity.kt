/*
 * Runs the screen that scans for unprovisioned Bluetooth mesh devices, adds the one the user taps
 * to the room's mesh, and upgrades a device's firmware before or instead of adding it. A scan
 * feeds results through the BLE manager observer into the list adapter. A tap stops the scan and
 * fetches the cloud firmware JSON when none is cached, then provisions through the mesh engine.
 * Firmware downloads report through the view model's progress LiveData, which starts the
 * over-the-air upgrade once the file exists. The flags isScanning, isBackAllow, provisionStatus
 * and the shared Constants working flag gate which of these steps may run.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_GENERIC_ON_OFF_SERVER
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_CTL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_DIMMABLE
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_HSL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_VENDOR_SPECIFIC
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import com.renbevia.smartplus.presentation.components.WarningDialog
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceListAdapters.BleDeviceViewHolder
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.foundation.MeshService
import java.io.File
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_create_device.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class AddDeviceActivity : BaseActivity(R.layout.activity_create_device),
    AddDeviceListAdapters.BleDeviceDelegate,
    SwipeRefreshLayout.OnRefreshListener,
    GenericWarningFragmentDialog.GenericWarningFragmentDialogDelegate,
    AddEditDialog.EditNameDialogDelegate,
    WarningDialog.WarningDialogDelegate {

    /**
     * Room name from the "room_name" extra, used as the mesh group when provisioning; set in
     * initIntent, which must run before provisionDevice.
     */
    internal lateinit var mGroupName: String
    internal val mViewModel: AddDeviceViewModel by viewModels()
    internal var mOTACompleted = false
    var isScanning = false
    internal var mIsConnected = false
    internal var mSelectedDevice: LEDBleDevice? = null
    internal var otaHolder: BleDeviceViewHolder? = null
    internal var provisioningHolder: BleDeviceViewHolder? = null
    /**
     * Set true only when updateUI shows an upgrade in progress and reset in onOkClicked; while
     * true, showRefreshDialogIfNotAbleToOTA shows nothing.
     */
    private var mHasOTAUpgradeStarted = false
    /**
     * Provisioning step used by the timeout handler in provisionDevice; reset to 0 on every device
     * tap.
     */
    internal var provisionStatus = 0
    /**
     * False while a device is being provisioned; blocks both back navigation and startBLEScan
     * until reScan or a download sets it true again.
     */
    internal var isBackAllow = true
    private var mOldDeviceName = ""
    /**
     * Path of the last downloaded firmware file; connectDevice retries an upgrade only if this
     * file still exists.
     */
    internal var homeKitToMeshFirmware = ""
    /**
     * Parts of the device name being renamed, split on "-"; onSaveClicked keeps the last part as a
     * suffix.
     */
    private lateinit var mDeviceNameParts: List<String>
    internal lateinit var mBleDeviceListAdapter: AddDeviceListAdapters
    internal lateinit var mBLEViewModel: MeshEngineBLEManager


    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    override fun initIntent() {
        intent.run {
            // A missing extra becomes an empty group name rather than null.
            this@AddDeviceActivity.mGroupName = getStringExtra("room_name").orEmpty()
            Constants.setWorkingWithDevice(false)
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
                title = getString(R.string.add_a_device)
                setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.getInstance().save("AddDeviceActivity initView")
        initObserver()
        initAdapter()
        swipeContainer.setOnRefreshListener(this)
        relative_proxy_indicator.gone()
        // The scan starts after initAdapter because scan results are added to the lateinit
        // adapter.
        startBLEScan()
        // With an empty tag and no device, a successful reply matches neither tag, so the observer
        // only stores the JSON in updateJson; a timeout refetches with the same empty tag.
        mViewModel.getOtaFileUrl(tag = "" , null)

    }
    private fun initObserver() {
        // The scan, OTA and third callbacks are registered on the shared manager and removed in
        // onDestroy.
        mBLEViewModel = MeshEngineBLEManager.shared
        mBLEViewModel.observeBLEManagerChanged(this,
            { scanState, bleDevice ->
                if (isScanning) {
                    if (scanState == MeshEngineBLEAssistant.BleScanStatus.IN_SUCCESS) {
                        bleDevice?.let {
                            hideProgressBar()
                            mBleDeviceListAdapter.addDevice(it)
                        }
                    } else {
                        // Any status other than IN_SUCCESS counts as a scan failure and only shows
                        // a snackbar; the scan flag stays set.
                        hideProgressBar()
                        Utility.snackBar(getString(R.string.try_after_some_time), addDeviceContainer)
                    }
                }
            },{ otaStatus, percentage, statusCode ->
                lifecycleScope.launch(Dispatchers.Main) {
                    handleOtaStatus(otaStatus, percentage, statusCode)
                }
            },
            AddDeviceActivityInitObserver3(this)
        )

        MeshEngineManager.shared.observeEnginesChanged(this, null, null, { opcode, state ->
            lifecycleScope.launch(Dispatchers.Main) {
                AddDeviceActivityInitObserver4Lambda1(this@AddDeviceActivity, state)()
            }
        })

        mViewModel.mPut.observe(this, AddDeviceActivityInitObserver5)

        // The value is a triple of success flag, (tag, JSON, device) and error text.
        mViewModel.mDevicesData.observe(this) {
            LogUtil.i("mViewModel.mDevicesData.observe call")
            if (it.first) {
                // The firmware path is looked up by the name of the device carried with the
                // request; with no JSON or device name the lookup uses an empty name or is
                // skipped.
                val firmwarePath = it.second?.second?.let { json ->
                    Utility.getFirmwareUrlFromResponse(
                        json,
                        it.second?.third?.name ?: ""
                    )
                }
                if (firmwarePath?.isNotEmpty() == true) {
                    // The latest non-empty firmware path is kept in default shared preferences
                    // under KEY_LATEST_FIRMWARE_PATH.
                    PreferenceManager.getDefaultSharedPreferences(this@AddDeviceActivity).edit()
                        .putString("KEY_LATEST_FIRMWARE_PATH", firmwarePath).apply()
                }
                // The tag records which step asked for the JSON. "DOWNLOAD_FIRMWARE" comes from
                // downloadFirmwareFile() and resumes the download only if a firmware path was
                // found. "OTA_VERSION" comes from onBleDeviceSelected() and resumes provisioning,
                // with or without a firmware entry for the device, as a cached JSON would.
                if (firmwarePath?.isNotEmpty() == true && it.second?.first == "DOWNLOAD_FIRMWARE") {
                    mViewModel.downloadFirmwareFile(
                        it.second?.third!!, firmwarePath, "Mesh_Firmware"
                    )
                } else if (it.second?.first == "OTA_VERSION") {
                    provisionDevice(mSelectedDevice)
                } else {
                    // A "DOWNLOAD_FIRMWARE" reply with no firmware path also lands here, so no
                    // download starts and the row stays in its download state.
                    mBLEViewModel.mCyBLEAssistant.updateJson = it.second?.second
                }

            } else {
                // Any failure first clears the working flag, even when a timeout refetches.
                Constants.setWorkingWithDevice(false)
                LogUtil.e(it.third)
                // A timeout refetches under the same tag and device, so the step that asked
                // resumes once the JSON arrives.
                if (it.third.contains("timeout")) {
                    mViewModel.getOtaFileUrl(tag = it.second?.first ?: "", it.second?.third)
                } else {
                    FileWrite.getInstance().save("getMeshJsonFail ->" + it.third)
                    if (it.second?.first == "OTA_VERSION") {
                        FileWrite.getInstance().save("Cloud JSON request failed, configure device directly")
                        provisionDevice(mSelectedDevice)
                    }
                }

            }
        }

        // second: 1 = download progress, 2 = download finished, 3 = download failed
        mViewModel.sendProgressUpdate.observe(this) {
            when (it.second) {
                1 -> updateUI("UPGRADE_INPROGRESS", it.first, "DOWNLOAD", otaHolder)
                2 -> {
                    // Stored before the existence check, so connectDevice can later retry with the
                    // same path.
                    homeKitToMeshFirmware = it.third
                    if (File(it.third).exists()) {
                        FileWrite.getInstance()
                            .save("startOTAUpgrade deviceName[${mSelectedDevice?.deviceName}]", FileWrite.Level.INFO)
                        updateUI("FIRMWARE_DOWNLOAD_SUCCESS", 100, "DOWNLOAD", otaHolder)
                        // mSelectedDevice was set when the download began, in
                        // downloadFirmwareFile.
                        mBLEViewModel.startUnprovisionedOTAUpgrade(it.third, mSelectedDevice!!, null) //开始OTA升级
                    } else {
                        updateUI("FIRMWARE_DOWNLOAD_FAIL", 0, "DOWNLOAD", otaHolder)
                    }
                }
                3 -> {
                    // Re-enables pull-to-refresh, which the download had disabled, so the user can
                    // rescan.
                    Constants.setWorkingWithDevice(false)
                    swipeContainer.isEnabled = true
                    updateUI("FIRMWARE_DOWNLOAD_FAIL", 0, "DOWNLOAD", otaHolder)

                    Utility.snackBar(getString(R.string.text_error_downloading), addDeviceContainer)

                }
                else -> LogUtil.e("Other ->" + it)
            }
        }

    }

    /**
     * Offered when the device's firmware is incompatible; "yes" upgrades the tapped device using
     * the provisioning row, "no" rescans.
     */
    internal fun showIncompatibleFirmwareDialog() {
        val confirmationDialog = ConfirmationDialog.newInstance(
            getString(R.string.firmware_update),
            getString(R.string.content_incompatible_fw),
            null,
            null,
            false
        )
        confirmationDialog.setDialogDelegate(object : ConfirmationDialog.ConfirmationDialogDelegate {
            override fun onYesClicked() {
                with(mSelectedDevice) {
                    if (this != null) {
                        FileWrite.getInstance().save("Do the OTA upgrade first, and then access the network after success")
                        // Uses provisioningHolder because this dialog follows a device tap, which
                        // set that holder.
                        downloadFirmwareFile(this, provisioningHolder!!)
                    } else {
                        FileWrite.getInstance().save("no select device")
                    }
                }
            }

            override fun onNoClicked() {
                reScan()
            }
        })
        confirmationDialog.show(
            supportFragmentManager,
            ConfirmationDialog::class.java.simpleName
        )

    }

    internal fun getDeviceVersion(bleName:String) {
        // The callback carries the BLE name so the read version can be compared in
        // deviceOtaOrProvision.
        mViewModel.readVersionCode(AddDeviceActivityGetDeviceVersionCallback(this@AddDeviceActivity,bleName))
    }

    /**
     * Provisioning resumes unless both the cloud version and the device's local version are known
     * and checkUpdateAvailable reports a newer one; then the user must confirm an update first.
     * TestConstants.allowOldVerProvision skips that check.
     */
    internal fun deviceOtaOrProvision(bleName: String, localVersion: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            val version = mViewModel.getDeviceVersion(bleName)
            FileWrite.getInstance()
                .save("device[${bleName}]---->localVersion->${localVersion} networkVersion->${version}")
            if (version.isEmpty()) {
                mViewModel.resumeProvision()
            } else {
                if (localVersion.isNullOrEmpty()) {
                    mViewModel.resumeProvision()
                } else {
                    if (!TestConstants.allowOldVerProvision) {
                        if (mViewModel.checkUpdateAvailable(version, localVersion)) {
                            confirmDialog()
                        } else {
                            mViewModel.resumeProvision()
                        }
                    } else {
                        mViewModel.resumeProvision()
                    }
                }

            }
        }
    }

    internal fun nameAfterRename(value: Int, name: String, oldName: String): String {
        // Picks the new name only when the engine reported ENGINE_SUCCESS, otherwise keeps the old
        // one.
        return if (value == MeshState.ENGINE_SUCCESS.value) name else oldName
    }

    internal fun showRefreshDialogIfNotAbleToOTA() {
        if (!mHasOTAUpgradeStarted && !isFinishing) {
            // launchWhenResumed holds the dialog until the activity is resumed, so it is not shown
            // while the screen is in the background.
            lifecycleScope.launchWhenResumed { showRefreshDialogOnMain() }
        }
    }

    private fun initAdapter() {
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerViewDevices.addItemDecoration(
            DividerItemDecoration(
                recyclerViewDevices.context,
                linearLayoutManager.orientation
            )
        )
        recyclerViewDevices.layoutManager = linearLayoutManager
        mBleDeviceListAdapter = AddDeviceListAdapters(this)
        recyclerViewDevices.adapter = mBleDeviceListAdapter
        swipeContainer.setColorSchemeResources(R.color.colorPrimary)
    }

    override fun onResume() {
        super.onResume()
        // Marks the add-device screen as active in the shared Constants.
        Constants.setOnAddDeviceScreen(true)
    }

    override fun onStop() {
        super.onStop()
        // Only a finishing activity clears the flag; an activity stopped by switching apps keeps
        // it.
        if (isFinishing)
            Constants.setOnAddDeviceScreen(false)
    }

    override fun onDestroy() {
        // Observers are removed and any unprovisioned OTA upgrade is stopped so no callback
        // reaches a destroyed activity.
        MeshEngineManager.shared.removeObserver(this)
        mBLEViewModel.stopUnProvisionedOTAUpgrade()
        mBLEViewModel.removeObserver(this)
        super.onDestroy()
    }

    private fun hideProgressBar() {
        progressBarAddDevice.gone()
        swipeContainer.show()
    }

    /**
     * Returns to a clean scanning state after a failure, a refusal or a cancel.
     */
    internal fun reScan() {
        // Must precede startBLEScan, which does nothing while isBackAllow is false.
        isBackAllow = true
        Constants.setWorkingWithDevice(false)
        showProgressBar()
        swipeContainer.isEnabled = true
        mBleDeviceListAdapter.clearData()
        LogUtil.e("reScan startBLEScan")
        startBLEScan()
    }

    override fun onRefresh() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The refresh spinner is dropped at once; the separate progress bar shows scan
            // progress instead.
            swipeContainer.isRefreshing = false
            Constants.setWorkingWithDevice(false)
            mBleDeviceListAdapter.clearData()
            showProgressBar()
            // If a scan is already running or provisioning holds isBackAllow false, the list is
            // cleared but no new scan starts.
            startBLEScan()
        }

    }

    /**
     * Sets one list row's controls for a provisioning or upgrade state; a null holder is ignored.
     * type matters only for "UPGRADE_INPROGRESS", where "DOWNLOAD" and "UPGRADE" pick the label
     * and only "UPGRADE" marks the upgrade as started.
     */
    fun updateUI(value: String, progress: Int, type: String, holder: BleDeviceViewHolder?) {
        if (holder == null) return
        when (value) {
            "PROVISIONING" -> {
                holder.imgDownloadFirmware.hide()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.provisioning_device)
                holder.rlBleDeviceProgressContainer.show()
                holder.progressiveBG.progress = progress
            }
            "PROVISION_IDLE" -> {
                holder.imgDownloadFirmware.gone()
                holder.imgAddDevice.show()
                holder.progressiveBG.progress = 0
                // Idle states clear the global working flag and re-enable pull-to-refresh so the
                // list can be rescanned.
                Constants.setWorkingWithDevice(false)
                holder.rlBleDeviceProgressContainer.gone()
                holder.cvDeviceDisconnectedContainer.gone()
                swipeContainer.isEnabled = true
            }
            "UPGRADE_INPROGRESS" -> {
                holder.imgDownloadFirmware.hide()
                holder.imgAddDevice.hide()
                if (type == "DOWNLOAD") {
                    holder.cancelOTA.hide()
                    holder.provisioningDeviceLabel.show()
                    holder.provisioningDeviceLabel.text = getString(R.string.text_retrieving_update)
                    holder.progressiveBG.progress = progress
                } else if (type == "UPGRADE") {
                    mHasOTAUpgradeStarted = true
                    holder.cancelOTA.show()
                    holder.provisioningDeviceLabel.show()
                    holder.provisioningDeviceLabel.text = getString(R.string.text_upgrading)
                    holder.progressiveBG.progress = progress
                }
                // Shown for either type, and also for any other type value, which leaves the label
                // unchanged.
                holder.rlBleDeviceProgressContainer.show()
            }
            "FIRMWARE_DOWNLOAD_FAIL" -> {
                holder.imgDownloadFirmware.show()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.text_error_downloading)
                holder.progressiveBG.progress = 0
                holder.rlBleDeviceProgressContainer.show()
            }
            "UPGRADE_CANCEL" -> {
                holder.imgDownloadFirmware.show()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.text_upgrading_cancel)
                holder.progressiveBG.progress = 0
                holder.rlBleDeviceProgressContainer.show()
                Constants.setWorkingWithDevice(false)
            }
            "UPGRADE_DEVICE_CONNECTING" -> {
                holder.imgDownloadFirmware.hide()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.error_ota_connecting)
                holder.progressiveBG.progress = 0
                holder.rlBleDeviceProgressContainer.show()
                holder.cvDeviceDisconnectedContainer.hide()
                // Connecting is treated as working with a device, so the global flag is set here
                // and cleared again on disconnect.
                Constants.setWorkingWithDevice(true)
            }
            "UPGRADE_DEVICE_DISCONNECTED" -> {
                holder.imgDownloadFirmware.hide()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.error_ota_connection_retry)
                holder.progressiveBG.progress = 0
                holder.rlBleDeviceProgressContainer.hide()
                holder.cvDeviceDisconnectedContainer.show()
                Constants.setWorkingWithDevice(false)
            }
            "FIRMWARE_DOWNLOAD_SUCCESS" -> {
                holder.imgDownloadFirmware.hide()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.text_retrieving_update)
                holder.rlBleDeviceProgressContainer.show()
            }
            "UPGRADE_IDLE" -> {
                holder.imgDownloadFirmware.show()
                holder.imgAddDevice.gone()
                holder.progressiveBG.progress = 0
                Constants.setWorkingWithDevice(false)
                holder.rlBleDeviceProgressContainer.gone()
                holder.cvDeviceDisconnectedContainer.gone()
                swipeContainer.isEnabled = true
            }
            "UPGRADE_READY" -> {
                holder.imgDownloadFirmware.hide()
                holder.imgAddDevice.hide()
                holder.cancelOTA.hide()
                holder.provisioningDeviceLabel.show()
                holder.provisioningDeviceLabel.text = getString(R.string.text_to_update_firmware)
                holder.progressiveBG.progress = 0
                holder.rlBleDeviceProgressContainer.show()
            }
            "UPGRADE_DEVICE_DISCONNECTED_RETRY" -> {
            }
        }
    }

    private fun showProgressBar() {
        swipeContainer.gone()
        progressBarAddDevice.show()
    }


    /**
     * Starts a firmware download for a tapped device: from the cached firmware list when present,
     * otherwise by fetching the JSON under the "DOWNLOAD_FIRMWARE" tag, whose observer then starts
     * the download.
     */
    override fun downloadFirmwareFile(
        device: LEDBleDevice, mHolder: BleDeviceViewHolder
    ) {
        // The mesh service is put in idle mode before anything else, even when there is no
        // internet and nothing else happens.
        MeshService.getInstance().idle(true)
        if (Utility.isConnectedToInternet(this)) {
            stopBLEScan()
            otaHolder = mHolder
            // Downloads leave back navigation allowed, unlike provisioning.
            isBackAllow = true
            if (mViewModel.mFirmwareList.isNotEmpty()) {
                // An empty URL means the cached list has no firmware entry for this device name.
                val url = mViewModel.getDeviceSpecificURL(device.deviceName)
                LogUtil.e("升级设备DeviceName ${device.deviceName} 升级地址 $url 总json文件 ${mViewModel.mFirmwareList.length}")
                FileWrite.getInstance().save("startOTAUpgrade deviceName[${device.deviceName}]", FileWrite.Level.INFO)
                if (url.isNotEmpty()) {
                    mOTACompleted = false
                    swipeContainer.isEnabled = false
                    mSelectedDevice = device
                    updateUI("UPGRADE_INPROGRESS", 0, "DOWNLOAD", otaHolder)
                    mViewModel.downloadFirmwareFile(device.device, url, "Mesh_Firmware")
                    Constants.setWorkingWithDevice(true)
                } else {
                    FileWrite.getInstance().save(getString(R.string.fw_for_device_not_available_on_cloud), FileWrite.Level.INFO)
                    Utility.snackBar(getString(R.string.fw_for_device_not_available_on_cloud), addDeviceContainer)
                    // The type argument is ignored for "UPGRADE_IDLE", which resets the row to
                    // show the download button.
                    updateUI("UPGRADE_IDLE", 0, "PROVISION_IDLE", otaHolder)
                }
            } else {
                mOTACompleted = false
                swipeContainer.isEnabled = false
                // The device is kept so the observer can download for it and the progress observer
                // can start its upgrade.
                mSelectedDevice = device
                updateUI("UPGRADE_INPROGRESS", 0, "DOWNLOAD", otaHolder)
                FileWrite.getInstance().save("mBluData is null,so request network", FileWrite.Level.INFO)
                mViewModel.getOtaFileUrl(tag = "DOWNLOAD_FIRMWARE", device.device)
            }
        } else {
            Utility.snackBar(getString(R.string.NO_INTERNET), addDeviceContainer)
        }

    }

    /**
     * The row update runs on the UI thread while the working flag is set from the calling thread.
     */
    override fun updateOTA() {
        this@AddDeviceActivity.runOnUiThread {
            updateUI("UPGRADE_INPROGRESS", 0, "UPGRADE", otaHolder)
        }
        Constants.setWorkingWithDevice(true)
    }

    /**
     * The row reset is posted to the UI thread, while the flag and the swipe container change on
     * the current thread, so this must be called on the main thread.
     */
    override fun cancelOTA() {
        this@AddDeviceActivity.runOnUiThread(AddDeviceActivityCancelOtaTask(this@AddDeviceActivity))
        Constants.setWorkingWithDevice(false)
        swipeContainer.isEnabled = true
    }

    /**
     * Locks the screen for provisioning, stops the scan and provisions the device, first fetching
     * the firmware JSON under "OTA_VERSION" if none is cached; the JSON observer then calls
     * provisionDevice.
     */
    override fun onBleDeviceSelected(
        device: LEDBleDevice?,
        mHolder: BleDeviceViewHolder
    ) {
        lifecycleScope.launch {
            LogUtil.e("unProvision->" + device?.deviceName)
            FileWrite.getInstance().save("provision device ${mHolder.bleDeviceName.tag}", FileWrite.Level.ERROR)
            // Each tap restarts the provisioning step count at 0, so a timeout before any progress
            // shows the try-again popup.
            provisionStatus = 0
            isBackAllow = false
            swipeContainer.isEnabled = false
            provisioningHolder = mHolder
            Constants.setWorkingWithDevice(true)
            updateUI("PROVISIONING", 0, "", mHolder)

            // The 2 s wait happens only if a scan was actually running, giving the stopped scan
            // time before provisioning starts.
            if (stopBLEScan()) {
                delay(2000)
            }
            mSelectedDevice = device
            if (mViewModel.mFirmwareList.isNotEmpty()) {
                provisionDevice(mSelectedDevice)
            } else {
                FileWrite.getInstance().save("Start by downloading the JSON from the cloud")
                mViewModel.getOtaFileUrl(tag = "OTA_VERSION", mSelectedDevice?.device)
            }
        }
    }

    /**
     * Provisions into the room's group; a null device or null uuid throws at the !! before the
     * engine is called. Only timeouts are handled in the callback; other values are ignored here.
     */
    private fun provisionDevice(device: LEDBleDevice?) {
        val result =
            MeshEngineManager.shared.mEngine.forceProvisionDevice(mGroupName, device?.uuid!!, device.deviceName , { _, value ->
                if (value == MeshState.ENGINE_TIME_OUT.value) {
                    // On timeout the value of provisionStatus picks the reaction. 0, 2 or 3 show the
                    // try-again popup, and 4 or 6 show the other popup. Any other value rescans.
                    if (provisionStatus == 2 || provisionStatus == 3 || provisionStatus == 0) {
                        showPopTryAgain()
                        return@forceProvisionDevice
                    } else if (provisionStatus == 6 || provisionStatus == 4) {
                        showPop()
                        return@forceProvisionDevice
                    }
                    reScan()
                }
            })
        LogUtil.e(result.toString())
    }


    override fun reConnectDevice(
        mHolder: BleDeviceViewHolder,
        bluetoothDevice: LEDBleDevice?
    ) {
        connectDevice(mHolder, bluetoothDevice)
    }

    /**
     * Retries an upgrade on a row whose connection dropped; without the downloaded firmware file
     * nothing happens, not even a row update.
     */
    private fun connectDevice(
        mHolder: BleDeviceViewHolder,
        bluetoothDevice: LEDBleDevice?
    ) {
        otaHolder = mHolder
        if (File(homeKitToMeshFirmware).exists()) {
            updateUI("UPGRADE_DEVICE_CONNECTING", 0, "UPGRADE", mHolder)
            Timber.d("upgrade fail reConnectDevice --> ${bluetoothDevice?.device?.name}")
            this@AddDeviceActivity.runOnUiThread(AddDeviceActivityConnectDeviceTask(this@AddDeviceActivity, bluetoothDevice))
        }
    }

    override fun renameComponent(deviceName: String?) {
        // A null name throws here. For "Lamp-1A2B" the parts are ["Lamp", "1A2B"] and the dialog
        // is prefilled with "Lamp".
        mOldDeviceName = deviceName!!
        mDeviceNameParts = deviceName.split("-")
        val dialog = AddEditDialog.newInstance(
            getString(R.string.title_edit_node_name),
            mDeviceNameParts[0]
        )
        dialog?.setDialogDelegate(this)
        // The typed name is limited to 25 characters.
        dialog?.setTextMaxLength(25)
        dialog?.show(supportFragmentManager, AddEditDialog::class.java.simpleName)
    }

    override fun testComponent(deviceName: String?, testManually: Boolean) {
        var isSwitch = false

        // The component type is a list of model types of the named component; a null name is
        // looked up as an empty string.
        val type = MeshEngineManager.shared.mEngine.getComponentType(deviceName ?: "")
        // Dimmable, HSL and CTL lights are tested by blinking.
        if (type.contains(DEVICE_TYPE_LIGHT_DIMMABLE)) {
            isSwitch = true
        } else if (MeshEngineManager.shared.mEngine.getComponentType(deviceName ?: "").contains(DEVICE_TYPE_LIGHT_HSL)
            || MeshEngineManager.shared.mEngine.getComponentType(deviceName ?: "").contains(DEVICE_TYPE_LIGHT_CTL)
        ) {
            isSwitch = true
        }

        LogUtil.d("wayne_check testComponent type -> $type")

        if (isSwitch) {
            mViewModel.testComponentByBlinking(deviceName ?: "")
        } else {
            // True when the types are exactly the on-off server, or exactly two entries, the
            // on-off server and the vendor-specific type; && binds before ||, so the two cases are
            // alternatives.
            val shouldShowDialog =
                type.size == 1 && type[0] == DEVICE_TYPE_GENERIC_ON_OFF_SERVER || (type.size == 2 && type.contains(
                    DEVICE_TYPE_GENERIC_ON_OFF_SERVER
                ) && type.contains(
                    DEVICE_TYPE_VENDOR_SPECIFIC
                ))
            // A pure on-off component is tested only when the test was asked for manually; any
            // other non-light component is always tested. For types [on-off] with testManually
            // false, no test runs.
            if (!shouldShowDialog || testManually) {
                mViewModel.testSwitchComponent(deviceName ?: "")
            }
        }
    }

    override fun showMsg(messageID: Int) {
        Utility.snackBar(getString(messageID), addDeviceContainer)
    }

    internal fun showPopCancel() {
        // All three popups wait until the activity is resumed before showing.
        lifecycleScope.launchWhenResumed { showPopCancelOnMain() }
    }


     fun showPop(isFwUpgradeFailed: Boolean? = false) {
        lifecycleScope.launchWhenResumed { AddDeviceActivityShowPopLambda(this@AddDeviceActivity, isFwUpgradeFailed)() }
    }


     fun showPopTryAgain() {
        lifecycleScope.launchWhenResumed { showPopTryAgainOnMain() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While provisioning holds isBackAllow false, back presses are only logged.
        if (isBackAllow) {
            Constants.setOnAddDeviceScreen(false)
            if (mIsConnected) {
                mIsConnected = false
            }
            stopBLEScan()
            // Any pending unprovisioned upgrade is stopped before leaving the screen.
            mBLEViewModel.stopUnProvisionedOTAUpgrade()
            super.onBackPressed()
        } else {
            Timber.e("Provision is in progress..")
        }
    }

    /**
     * Returns true only if a scan was running and is now stopped, which tells onBleDeviceSelected
     * to wait before provisioning.
     */
    internal fun stopBLEScan(): Boolean {
        LogUtil.e("stopBLEScan isScanning ->$isScanning isBackAllow ->$isBackAllow")
        if (isScanning) {
            isScanning = false
            mBLEViewModel.stopBLEScan()
            return true
        }
        return false
    }

    private fun startBLEScan() {
        LogUtil.e("startBLEScan isScanning ->$isScanning isBackAllow ->$isBackAllow")
        // A second call while scanning, or any call during provisioning, does nothing.
        if (!isScanning && isBackAllow) {
            isScanning = true
            mBLEViewModel.startBLEScan()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Confirming the warning ends any upgrade attempt and rescans.
     */
    override fun onOkClicked() {
        mHasOTAUpgradeStarted = false
        mBLEViewModel.stopUnProvisionedOTAUpgrade()
        reScan()
    }

    public override fun onCancelClicked() {

    }

    /**
     * The engine gets the name cut before any '(' and passed through Utility.removedSpaceAtLast,
     * while the database and list keep the full new name.
     */
    override fun onSaveClicked(name: String, dialog: DialogFragment) {
        var newName = name

        if (mDeviceNameParts.size > 1) {
            // The old suffix is kept: old "Lamp-1A2B" with entry "Desk" becomes "Desk-1A2B"; a
            // name without "-" is used as typed.
            newName = "$name-${mDeviceNameParts[mDeviceNameParts.size - 1]}"
        }

        if (mOldDeviceName != newName) {
            var engineName = newName
            if (newName.contains('(')) {
                engineName = newName.substring(0, newName.indexOf('('))
            }
            engineName = Utility.removedSpaceAtLast(engineName)

            MeshEngineManager.shared.mEngine.renameCom(
                mOldDeviceName,
                engineName
            ) { _, value ->
                if (value == MeshState.ENGINE_SUCCESS.value) {
                    // The database, the cloud and the list are updated only after the engine
                    // confirms the rename, and the dialog stays open on failure.
                    mViewModel.changeDeviceNameInDatabase(mOldDeviceName, newName)
                    mViewModel.updateDeviceNameInCloud(
                        mOldDeviceName,
                        newName.split("-")[0],
                        newName
                    )
                    mBleDeviceListAdapter.changeDeviceNameInList(mOldDeviceName, newName)
                    setResult(RESULT_OK)
                    dialog.dismiss()
                } else {
                    Utility.snackBar(
                        getString(R.string.error_node_name_update),
                        addDeviceContainer
                    )
                }

            }
        } else {
            Utility.snackBar(getString(R.string.error_same_entry), addDeviceContainer)
        }
    }

    /**
     * Retries provisioning after a failure popup, unless the recorded states show the last attempt
     * had already passed step 6, in which case the screen rescans.
     */
    override fun onPositiveButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
        if ((mSelectedDevice != null) && (provisioningHolder != null)) {
            MeshService.getInstance().idle(true)
            if (mViewModel.mProvisionState.isEmpty()) {
                onBleDeviceSelected(mSelectedDevice, provisioningHolder!!)
            } else {
                // For states [0, 2, 4, 6, 0] the last 0 is at index 4 and the entry before it is
                // 6, so the screen rescans; for [0, 3] the index is 0 and the device is
                // provisioned again, as it also is when no 0 is present and the index is -1.
                val lastIndexof = mViewModel.mProvisionState?.lastIndexOf(0)
                lastIndexof?.let { value ->
                    if (value > 0 && mViewModel.mProvisionState[value - 1] >= 6) {
                        reScan()
                    } else {
                        onBleDeviceSelected(mSelectedDevice, provisioningHolder!!)
                    }
                }
            }
            // The states are cleared on every path that passed the null check, so the next attempt
            // starts with an empty record.
            mViewModel.mProvisionState.clear()
            LogUtil.i("onPositiveButtonClicked startBLEScan")
        }
    }

    override fun onNegativeButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
        reScan()
    }

    override fun onNeutralButtonClicked(dialog: GenericWarningFragmentDialog) {

    }

    /**
     * Asks the user to accept a firmware update; the dialog cannot be cancelled, so OK is the only
     * way out.
     */
    private fun confirmDialog() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.firmware_update))
        builder.setCancelable(false)
        // This call sets the activity's own finish-on-touch-outside flag, not the dialog's.
        setFinishOnTouchOutside(false)
        builder.setMessage(getString(R.string.update_device_message))
        builder.setPositiveButton(getString(R.string.text_ok), AddDeviceActivityConfirmDialogListener(builder, this))
        builder.show()
    }

    /**
     * Shows a success message for 3 seconds and then dismisses it without any tap.
     */
    internal fun upgradeSuccessfully(deviceName: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            val firmwareUpgrade = TextView(this@AddDeviceActivity)
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            firmwareUpgrade.text =
                "$deviceName\n" + getString(R.string.label_device_upgrade_success)
            firmwareUpgrade.gravity = Gravity.CENTER
            // The text view is 14% of the display height; a 2000 px tall display gives 280 px.
            firmwareUpgrade.height = (size.y * 0.14).roundToInt()
            firmwareUpgrade.setTextColor(ContextCompat.getColor(this@AddDeviceActivity, R.color.black))
            firmwareUpgrade.textSize = 16f
            val alertDialog = AlertDialog.Builder(this@AddDeviceActivity)
            alertDialog.setView(firmwareUpgrade)
            alertDialog.setCancelable(false)
            val alert = alertDialog.create()
            alert.show()
            delay(3000)
            alert.dismiss()

        }
    }

}
